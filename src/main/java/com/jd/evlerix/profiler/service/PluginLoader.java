/*
 * Contract for plugin loaders. loadPlugins receives the ProfilerContext, typeMatchers exposes the
 * matchers for types, and match returns the plugins that apply to one TypeDescription. Loaders are
 * ordered by loadOrder, lowest first, through LoadPriorityComparator.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.OrderedTribe;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

@OrderedTribe(PluginLoader.LoadPriorityComparator.class)
public interface PluginLoader {

    void loadPlugins(ProfilerContext profilerContext);

    /**
     * 匹配TypeDescription
     *
     * @param typeDescription typeDescription
     * @return 匹配到的所有插件
     */
    List<PluginIntroduction> match(TypeDescription typeDescription);

    Collection<? extends ElementMatcher.Junction<TypeDescription>> typeMatchers();

    public int loadOrder();

    public class LoadPriorityComparator implements Comparator<PluginLoader> {

        @Override
        public int compare(PluginLoader t1, PluginLoader t2) {
            // Compares by subtraction: loadOrder 5 against 10 gives -5, so the loader with 5 sorts
            // first.
            return t1.loadOrder() - t2.loadOrder();
        }
    }
}
