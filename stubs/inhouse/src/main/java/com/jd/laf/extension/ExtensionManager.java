/** Stand-in for the in-house LAF extension library: the registry of extension loaders. Only what the evlerix plug-ins call, plus the look-up a call needs. */
package com.jd.laf.extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered loaders and asks all of them for the extensions of a type.
 */
public final class ExtensionManager {

    private static final CopyOnWriteArrayList<ExtensionLoader> LOADERS = new CopyOnWriteArrayList<ExtensionLoader>();

    private ExtensionManager() {
    }

    public static void register(ExtensionLoader loader) {
        if (loader != null) {
            LOADERS.addIfAbsent(loader);
        }
    }

    /**
     * The extensions of every registered loader for the type, sorted by {@link Extension#order()}
     * (0 for a class without the annotation).
     */
    public static <T> List<T> getExtensions(Class<T> type) {
        List<Plugin<T>> plugins = new ArrayList<Plugin<T>>();
        for (ExtensionLoader loader : LOADERS) {
            Collection<Plugin<T>> loaded = loader.load(type);
            if (loaded != null) {
                plugins.addAll(loaded);
            }
        }
        plugins.sort(Comparator.comparingInt((Plugin<T> plugin) -> order(plugin.getTarget())));
        List<T> targets = new ArrayList<T>(plugins.size());
        for (Plugin<T> plugin : plugins) {
            targets.add(plugin.getTarget());
        }
        return targets;
    }

    private static int order(Object target) {
        Extension extension = target.getClass().getAnnotation(Extension.class);
        return extension == null ? 0 : extension.order();
    }
}
