/*
 * Builds an index from fail-safe class matcher to plugin out of an iterable of PluginIntroduction
 * instances. It then answers which plugins apply to a type and offers one combined matcher over
 * all plugins. The map holds one plugin per matcher, so a later plugin whose matcher equals an
 * earlier one's replaces it.
 */
package com.jd.evlerix.profiler.tracer.plugin;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

/**
 * 插件加载器
 */
public class PluginLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoader.class);

    private Map<ElementMatcher.Junction<TypeDescription>, PluginIntroduction> pluginIntros = new HashMap<ElementMatcher.Junction<TypeDescription>, PluginIntroduction>();

    public PluginLoader(Iterable<PluginIntroduction> serviceLoader) {
        Iterator<PluginIntroduction> iterator = serviceLoader.iterator();

        PluginIntroduction plugin = null;
        while (iterator.hasNext()) {
            try {
                // Errors while taking or registering a plugin are caught per element, so iteration
                // continues with the next one.
                plugin = iterator.next();

                ElementMatcher.Junction<TypeDescription> matcher = ElementMatchers.failSafe(plugin.classMatcher());
                pluginIntros.put(matcher, plugin);

                LOGGER.debug("evlerix plugin '{}' loaded", plugin.pluginName());
            } catch (Throwable e) {
                LOGGER.error("load evlerix plugin '{}' error", plugin != null ? plugin.pluginName() : null, e);
            }
        }
        LOGGER.info("evlerix plugin load complete. size={}", pluginIntros.size());
    }

    public List<PluginIntroduction> match(TypeDescription target) {
        List<PluginIntroduction> matchedPlugin = new ArrayList<PluginIntroduction>();

        // Every key is checked on each call, so the cost grows with the number of distinct
        // matchers.
        for (Map.Entry<ElementMatcher.Junction<TypeDescription>, PluginIntroduction> entry : pluginIntros.entrySet()) {
            if (entry.getKey().matches(target)) {
                matchedPlugin.add(entry.getValue());
            }
        }

        return matchedPlugin;
    }

    public ElementMatcher<? super TypeDescription> pluginMather() {
        // With no plugins there is nothing to chain, so a matcher that rejects every type is
        // returned instead of null.
        if (pluginIntros.isEmpty()) {
            return new ElementMatcher.Junction.AbstractBase<TypeDescription>() {
                @Override
                public boolean matches(TypeDescription target) {
                    return false;
                }
            };
        }

        ElementMatcher.Junction<TypeDescription> pluginMatchChain = null;
        // Folds the keys into one or-chain in the map's iteration order. For keys A, B and C, A
        // becomes the start and the result is A.or(B).or(C).
        for (ElementMatcher.Junction<TypeDescription> matcher : pluginIntros.keySet()) {
            if (pluginMatchChain == null) {
                pluginMatchChain = matcher;
                continue;
            }

            pluginMatchChain = pluginMatchChain.or(matcher);
        }
        return pluginMatchChain;
    }
    
}
