/*
 * Finds addon declarations of a given type and returns them as an Iterable of Addon. Every
 * META-INF/evlerix/{type}.addon resource found is handed to ResourceUtils, each line it yields is
 * parsed by Addon.parse through CONVERTER, and a filter built for each load call applies the
 * caller's filter first and then drops any addon equal to one already accepted.
 */
package com.jd.evlerix.profiler.load;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.utils.Converter;
import com.jd.evlerix.profiler.utils.Filter;
import com.jd.evlerix.profiler.utils.ResourceUtils;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;

public class AddonLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddonLoader.class);

    public static final String ADDON_TYPE_SERVICE = "service";

    public static final String ADDON_TYPE_PLUGIN = "plugin";

    private static final String DEFAULT_COMMIT_PREFIX = "#";

    /**
     * Shared stateless converter from one text line to an Addon.
     */
    private static Converter<String, Addon> CONVERTER = new Converter<String, Addon>() {
        @Override
        public Addon convert(String target) {
            return Addon.parse(target);
        }
    };

    public static Iterable<Addon> load(String addonType) {
        // Accept-all filter, so only duplicates are removed.
        return load(addonType, new Filter<Addon>() {
            @Override
            public boolean filter(Addon target) {
                return true;
            }
        });
    }

    /**
     * 加载 classpath:META-INF/evlerix/{addonType}.addon 指定的 addon
     */
    public static Iterable<Addon> load(String addonType, final Filter<Addon> filter) {
        // The resource name is built from the type; "plugin" gives META-INF/evlerix/plugin.addon.
        // Every URL returned is read.
        final Enumeration<URL> pluginDefUrls = AgentLoader.loadResources("META-INF/evlerix/" + addonType + ".addon");
        return ResourceUtils.toIterable(
                pluginDefUrls,
                ResourceUtils.lineEntry(
                        256,
                        DEFAULT_COMMIT_PREFIX,
                        CONVERTER,
                        new Filter<Addon>() {
                            // Held by this filter instance for the life of the returned Iterable;
                            // it remembers every accepted addon, so the first occurrence across
                            // all resources wins.
                            private final HashSet<Addon> enumeratedSet = new HashSet<Addon>();

                            @Override
                            public boolean filter(Addon target) {
                                // A null caller filter accepts everything; addons it rejects never
                                // reach the set below.
                                if (filter != null && !filter.filter(target)) {
                                    LOGGER.debug("Unqualified addon will be ignore. addon={}, filter={}", target, filter);
                                    return false;
                                }

                                // HashSet.add returns false for an addon equal to one already
                                // added, which is the duplicate case.
                                if (enumeratedSet.add(target)) {
                                    return true;
                                }

                                LOGGER.debug("Duplicate addon will be ignore. addon={}", target);
                                return false;
                            }
                        })
        );
    }
}
