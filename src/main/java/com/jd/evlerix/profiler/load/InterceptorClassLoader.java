/*
 * Class loader that defines plugin interceptor classes from URLs reused from the agent's own
 * classpath. create builds the URL list, the constructor sets a null parent and looks up
 * ClassLoader.getClassLoadingLock by reflection, and loadClass picks one of three routes through
 * isPluginClass and isEvlerixClass. More plugin names can be added through matchers from
 * addInterceptorClassMatcher, and registerLocalService keeps service objects local to this loader,
 * keyed by class.
 */
package com.jd.evlerix.profiler.load;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Defines plugin classes itself. Evlerix core classes go to the agent loader, and everything else
 * goes to the upper loader, so each instance links plugins against the loader it was created for.
 */
public class InterceptorClassLoader extends URLClassLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterceptorClassLoader.class);

    /**
     * Names with this prefix are plugin classes, e.g. com.jd.evlerix.plugin.foo.Bar, unless they
     * also start with one of the common prefixes below.
     */
    private static final String PLUGIN_PACKAGE_PREFIX = "com.jd.evlerix.plugin.";
    private static final String[] PLUGIN_COMMON_PACKAGE_PREFIXES = {
            PLUGIN_PACKAGE_PREFIX + "common."
    };
    /**
     * Core prefixes; together with the plugin common prefix they decide which names go to the
     * agent loader instead of being defined here.
     */
    private static final String[] EVLERIX_PACKAGE_PREFIXES = {
            "com.jd.evlerix.profiler.",
            "evlerix.shade."
    };

    /**
     * Reuses the classpath of the loader that loaded this class. If that loader is not a
     * URLClassLoader (the Java 9+ application loader), the code location of this class is used,
     * plus the application class path when that loader is the system loader.
     */
    public static InterceptorClassLoader create(ClassLoader upperClassLoader) {
        final URL[] urls;
        if (InterceptorClassLoader.class.getClassLoader() instanceof URLClassLoader) {
            urls = ((URLClassLoader) InterceptorClassLoader.class.getClassLoader()).getURLs();
        } else if (InterceptorClassLoader.class.getProtectionDomain().getCodeSource() != null) {
            List<URL> urlList = new ArrayList<URL>();
            urlList.add(InterceptorClassLoader.class.getProtectionDomain().getCodeSource().getLocation());
            if (InterceptorClassLoader.class.getClassLoader() == ClassLoader.getSystemClassLoader()) {
                // With no java.class.path property the default "" still splits into one entry,
                // which File resolves against the current working directory.
                for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                    try {
                        urlList.add(new File(entry).toURI().toURL());
                    } catch (MalformedURLException e) {
                        LOGGER.warn("skip class path entry. entry={}", entry, e);
                    }
                }
            }
            urls = urlList.toArray(new URL[0]);
        } else {
            // With no URLs findClass finds nothing, so every plugin class load through this loader
            // ends in ClassNotFoundException.
            LOGGER.error("get classpath fault");
            urls = new URL[0];
        }
        return new InterceptorClassLoader(urls, upperClassLoader);
    }

    /**
     * Copy-on-write set so isPluginClass can iterate while matchers are added; equal matchers,
     * such as the cached Strict instances returned by Strict.get, are stored only once.
     */
    private final Set<ClassNameMatcher> interceptorClassMatchers = new CopyOnWriteArraySet<ClassNameMatcher>();
    /**
     * One service object per class key; registering again for the same class replaces the earlier
     * object.
     */
    private final Map<Class<?>, Object> localServices = new HashMap<Class<?>, Object>();

    private final Method getClassLoadingLockMethod;
    private final ClassLoader upperClassLoader;

    private InterceptorClassLoader(URL[] urls, ClassLoader upperClassLoader) {
        // Null parent: the overridden loadClass never delegates to a parent, and findClass
        // searches only these URLs.
        super(urls, null);
        this.upperClassLoader = upperClassLoader;

        Method getClassLoadingLockMethod;
        try {
            // On runtimes without getClassLoadingLock the lookup fails and getLoadingLock falls
            // back to using this loader as the lock.
            getClassLoadingLockMethod = ClassLoader
                    .class
                    .getDeclaredMethod("getClassLoadingLock", String.class);
        } catch (NoSuchMethodException ex) {
            getClassLoadingLockMethod = null;
        }
        this.getClassLoadingLockMethod = getClassLoadingLockMethod;
    }

    boolean addInterceptorClassMatcher(ClassNameMatcher matcher) {
        return interceptorClassMatchers.add(matcher);
    }

    public <T> void registerLocalService(Class<T> clazz, T service) {
        localServices.put(clazz, service);
    }

    /**
     * Returns null when nothing was registered for the class; the cast is unchecked, but
     * registerLocalService ties each value to its key type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getLoaclService(Class<T> clazz) {
        return (T) localServices.get(clazz);
    }

    /**
     * Names under com.jd.evlerix.plugin. count as plugin classes, except those under its common.
     * subpackage. Registered matchers can mark any other name as a plugin class too.
     */
    private boolean isPluginClass(String className) {
        // Example: com.jd.evlerix.plugin.foo.Bar is a plugin class, while
        // com.jd.evlerix.plugin.common.Util is not and is then sent by isEvlerixClass to the agent
        // loader.
        if (className.startsWith(PLUGIN_PACKAGE_PREFIX)) {
            for (String pluginCommonPackagePrefix : PLUGIN_COMMON_PACKAGE_PREFIXES) {
                if (className.startsWith(pluginCommonPackagePrefix)) {
                    return false;
                }
            }
            return true;
        }

        // Matchers are consulted only for names outside the plugin prefix, so they can add plugin
        // classes but never turn a common-package name into one.
        for (ClassNameMatcher matcher : interceptorClassMatchers) {
            if (matcher.match(className)) {
                return true;
            }
        }

        return false;
    }

    private boolean isEvlerixClass(String className) {
        for (String evlerixPackagePrefix : EVLERIX_PACKAGE_PREFIXES) {
            if (className.startsWith(evlerixPackagePrefix)) {
                return true;
            }
        }
        for (String pluginCommonPackagePrefix : PLUGIN_COMMON_PACKAGE_PREFIXES) {
            if (className.startsWith(pluginCommonPackagePrefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (isPluginClass(name)) {
            // Per-name lock plus findLoadedClass check: without them two threads loading the same
            // plugin class could both reach findClass, and the second definition would fail with
            // LinkageError.
            synchronized (getLoadingLock(name)) {
                Class<?> targetClass = findLoadedClass(name);
                if (targetClass != null) {
                    return targetClass;
                }
                // plugin classes are defined by this loader itself, never delegated
                try {
                    return findClass(name);
                } catch (ClassNotFoundException ignore) {
                    StringBuilder urlListSb = new StringBuilder();
                    urlListSb.append("[");
                    for (int i = 0; i < getURLs().length; i++) {
                        if (i != 0) {
                            urlListSb.append(",");
                        }
                        urlListSb.append(getURLs()[i]);
                    }
                    urlListSb.append("]");

                    throw new ClassNotFoundException("load Evlerix plugin class fault. class=" + name
                            + " urls=" + urlListSb.toString() + " upperClassLoader=" + upperClassLoader.toString());
                }
            }
        } else if (isEvlerixClass(name)) {
            // Evlerix core classes come from the agent class loader
            return Class.forName(name, true, AgentLoader.getClassLoader());
        } else {
            return Class.forName(name, true, upperClassLoader);
        }
    }

    public ClassLoader getUpperClassLoader() {
        return upperClassLoader;
    }

    /**
     * Returns the per-name lock object from getClassLoadingLock when the method was found, else
     * this loader; a failed reflective call is logged and also falls back to this.
     */
    private Object getLoadingLock(String className) {
        if (getClassLoadingLockMethod == null) {
            return this;
        }

        try {
            return getClassLoadingLockMethod.invoke(this, className);
        } catch (Exception ex) {
            LOGGER.warn("invoke getClassLoadingLock error. className={} classLoader={}", className, this, ex);
            return this;
        }
    }

    @Override
    public String toString() {
        return "Evlerix-InterceptorClassLoader(upper=" + upperClassLoader.toString() + ")";
    }
}
