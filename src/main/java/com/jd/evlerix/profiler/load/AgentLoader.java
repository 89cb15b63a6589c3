package com.jd.evlerix.profiler.load;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Access to the class loader that defined the agent's own classes (com.jd.evlerix.profiler.* and
 * evlerix.shade.*), and to the classes and resources it sees.
 */
public class AgentLoader {

    /**
     * The loader of the agent's classes; the system loader when they were defined by the bootstrap
     * loader.
     */
    public static ClassLoader getClassLoader() {
        ClassLoader classLoader = AgentLoader.class.getClassLoader();
        return classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
    }

    /**
     * Every copy of the named resource the agent loader sees. An I/O error is rethrown unchecked.
     */
    public static Enumeration<URL> loadResources(String name) {
        try {
            return getClassLoader().getResources(name);
        } catch (IOException e) {
            throw new IllegalStateException("load resources error. name=" + name, e);
        }
    }

    /**
     * Loads and initializes the named class through the agent loader.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String name) throws ClassNotFoundException {
        return (Class<T>) Class.forName(name, true, getClassLoader());
    }
}
