/*
 * Loads plugin addons, keeps each one that every PluginLoadFilter accepts, and indexes the
 * resulting PluginIntroduction instances by their fail-safe class matcher. loadPlugins fills
 * pluginIntros, and match and typeMatchers then read it, so they see nothing until loadPlugins has
 * run. Each addon is loaded and instantiated on its own, so one failing addon is logged and
 * skipped without stopping the rest.
 */
package com.jd.evlerix.profiler.tracer.plugin;

import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.load.AddonLoader;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.PluginLoadFilter;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class NativePluginLoader implements com.jd.evlerix.profiler.service.PluginLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativePluginLoader.class);

    /**
     * Matcher-to-plugins index. Plugins whose class matchers are equal map to one key and share
     * its list.
     */
    private ComputingMap<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>> pluginIntros = new SmartMap<>();

    /**
     * Passed to createIfAbsent so that a matcher seen for the first time gets its own empty list.
     */
    private ComputingMap.ValueFactory<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>> valueFactory
            = new ComputingMap.ValueFactory<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>>() {
        @Override
        public List<PluginIntroduction> create(ElementMatcher.Junction<TypeDescription> key) {
            return new ArrayList<PluginIntroduction>();
        }
    };

    @Override
    public void loadPlugins(ProfilerContext profilerContext) {
        // Filters are read from the context here. A filter that loads its rules in its own
        // loadPlugins affects this loop only if that call has already run.
        Collection<PluginLoadFilter> pluginLoadFilters = profilerContext.getAllService(PluginLoadFilter.class);
        for (Addon pluginInfo : AddonLoader.load("plugin")) {
            try {
                if (isPass(pluginInfo, pluginLoadFilters) == false) {
                    continue;
                }

                LOGGER.info("begin evlerix plugin '{}' load", pluginInfo.getName());
                Class<? extends PluginIntroduction> aClass = AgentLoader.loadClass(pluginInfo.getClassName());
                // Needs an accessible no-argument constructor. If this fails, the Throwable catch
                // below logs the addon and moves on.
                PluginIntroduction plugin = aClass.newInstance();

                // failSafe makes the matcher answer false instead of throwing when matching a type
                // fails.
                ElementMatcher.Junction<TypeDescription> matcher = ElementMatchers.failSafe(plugin.classMatcher());
                pluginIntros.createIfAbsent(matcher, valueFactory).add(plugin);

                LOGGER.info("evlerix plugin '{}' loaded", pluginInfo.getName());
            } catch (Throwable e) {
                LOGGER.error("load evlerix plugin error pluginInfo={}", pluginInfo, e);
            }
        }
        LOGGER.info("evlerix plugin load complete. size={}", pluginIntros.size());
    }

    @Override
    public int loadOrder() {
        return 100;
    }

    @Override
    public List<PluginIntroduction> match(TypeDescription target) {
        List<PluginIntroduction> matchedPlugin = new ArrayList<PluginIntroduction>();

        // Every matching key adds all of its plugins, so one type can receive plugins from several
        // matchers. With no match the result is a new empty list.
        for (Map.Entry<ElementMatcher.Junction<TypeDescription>, List<PluginIntroduction>> entry : pluginIntros.entrySet()) {
            if (entry.getKey().matches(target)) {
                matchedPlugin.addAll(entry.getValue());
            }
        }

        return matchedPlugin;
    }

    @Override
    public Collection<? extends ElementMatcher.Junction<TypeDescription>> typeMatchers() {
        return pluginIntros.keySet();
    }

    private boolean isPass(Addon pluginAddon, Collection<PluginLoadFilter> pluginLoadFilters) {
        // Every filter must accept the addon: the first rejection returns false, and an empty
        // filter collection passes every addon.
        for (PluginLoadFilter filter : pluginLoadFilters) {
            if (filter.filterPluginAddon(pluginAddon) == false) {
                return false;
            }
        }
        return true;
    }

}
