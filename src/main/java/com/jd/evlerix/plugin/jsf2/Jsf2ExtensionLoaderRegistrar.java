/*
 * Answers the JSF2 library's extension lookups with the agent's filters. initialize stores the
 * context and class loader and registers this object with ExtensionManager. After that, load
 * returns a singleton consumer or provider filter for those two extension types and nothing for
 * any other. Jsf2ExtRegistrar uses the marked class so it registers this only once per loaded
 * ExtensionManager.
 */
package com.jd.evlerix.plugin.jsf2;

import com.jd.jsf.filter.ConsumerFilter;
import com.jd.jsf.filter.Filter;
import com.jd.jsf.filter.ProviderFilter;
import com.jd.laf.extension.ExtensionLoader;
import com.jd.laf.extension.ExtensionManager;
import com.jd.laf.extension.Name;
import com.jd.laf.extension.Plugin;
import com.jd.evlerix.plugin.common.ExtRegistrar;
import com.jd.evlerix.plugin.jsf2.consumer.Jsf2ConsumerFilter;
import com.jd.evlerix.plugin.jsf2.provider.Jsf2ProviderFilter;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.Collection;
import java.util.Collections;

public class Jsf2ExtensionLoaderRegistrar implements ExtRegistrar, ExtensionLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf2ExtensionLoaderRegistrar.class);

    private ProfilerContext profilerContext;
    private InterceptorClassLoader classLoader;

    private SmartMap<Class, Filter> filterMap = new SmartMap<>();

    @Override
    public Class<?> getMarkedClass() {
        // ExtensionManager as this class's loader resolves it, which identifies one copy of the
        // JSF2 library.
        return ExtensionManager.class;
    }

    @Override
    public void initialize(ProfilerContext profilerContext, InterceptorClassLoader classLoader) {
        this.profilerContext = profilerContext;
        this.classLoader = classLoader;
        ExtensionManager.register(this);
    }

    public <T> Collection<Plugin<T>> load(Class<T> extensible) {
        try {
            // Filters are cached per extension type, so repeated lookups reuse one instance, built
            // with the context and loader from initialize.
            T target = (T) filterMap.createIfAbsent(extensible, key -> {
                if (key == ConsumerFilter.class) {
                    return new Jsf2ConsumerFilter(profilerContext, classLoader);
                } else if (key == ProviderFilter.class) {
                    return new Jsf2ProviderFilter(profilerContext, classLoader);
                }
                return null;
            });

            // Types other than ConsumerFilter and ProviderFilter yield no filter and fall through
            // to the empty list.
            if (target != null) {
                Plugin<T> plugin = new Plugin(new Name(extensible, target.getClass().getSimpleName()),
                        target, this);
                plugin.setSingleton(true);
                return Collections.singletonList(plugin);
            }
        } catch (Exception e) {
            // A failure while building the filter is logged and returned as an empty list.
            LOGGER.error("initialize JSF2 plugin error. extensibleClass={}", extensible, e);
        }
        return Collections.emptyList();
    }
}
