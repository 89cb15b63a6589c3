/** Stand-in for the in-house LAF extension library: one extension as a loader hands it out. Only what the evlerix plug-ins call, plus the target the look-up returns. */
package com.jd.laf.extension;

/**
 * An extension instance with its name and the loader that made it.
 */
public class Plugin<T> {

    private final Name name;
    private final T target;
    private final ExtensionLoader loader;
    private boolean singleton;

    public Plugin(Name name, T target, ExtensionLoader loader) {
        this.name = name;
        this.target = target;
        this.loader = loader;
    }

    public T getTarget() {
        return target;
    }

    /**
     * Whether the loader hands out this same instance every time.
     */
    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }
}
