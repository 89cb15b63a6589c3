package com.jd.evlerix.plugin.jsf2;

import com.jd.evlerix.plugin.common.ExtRegistrar;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.InterceptorEnvironmentInitializer;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Installs the JSF2 extension registrar into each interceptor class loader that can see both the
 * JSF2 filter and the extension manager classes.
 */
public class Jsf2ExtRegistrar implements ActivityService, InterceptorEnvironmentInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf2ExtRegistrar.class);
    private static final String REGISTRAR_CLASS_NAME = "com.jd.evlerix.plugin.jsf2.Jsf2ExtensionLoaderRegistrar";

    private ProfilerContext profilerContext;
    private Set<Class<?>> registeredRegistrar = new HashSet<>();

    @Override
    public void initialize(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        InterceptorClassLoader rootInterceptorClassLoader = InterceptorClassLoader
                .create(AgentLoader.getClassLoader());
        // The agent's own loader is handled at startup in the same way as any later interceptor
        // loader.
        onNewInterceptorClassloader(rootInterceptorClassLoader);
    }

    @Override
    public void shutdown() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int activeOrder() {
        return 0;
    }

    /**
     * Synchronized so that the check and add on registeredRegistrar cannot interleave when loaders
     * arrive from several threads.
     */
    @Override
    public synchronized void onNewInterceptorClassloader(InterceptorClassLoader interceptorClassLoader) {
        if (available(interceptorClassLoader)) {
            try {
                Class<?> registrarClass = interceptorClassLoader.loadClass(REGISTRAR_CLASS_NAME);
                ExtRegistrar instance = (ExtRegistrar) registrarClass.newInstance();
                // Registration is keyed by the marked class. A later loader yielding the same
                // marked class is skipped, though a new instance is still created for it.
                if (!registeredRegistrar.contains(instance.getMarkedClass())) {
                    instance.initialize(profilerContext, interceptorClassLoader);
                    registeredRegistrar.add(instance.getMarkedClass());
                }
            } catch (ClassNotFoundException e) {
                LOGGER.warn("load JSF2ExtensionLoaderRegistrar plugin error.", e);
            } catch (Exception e) {
                LOGGER.warn("JSF2ExtensionLoaderRegistrar plugin register error", e);
            }
        }
    }

    /**
     * Loading with initialize set to true runs both classes' static initializers. A missing class
     * makes this loader unavailable, and it is skipped without logging.
     */
    private boolean available(ClassLoader classLoader) {
        try {
            Class<?> extensionManagerClazz = Class.forName("com.jd.laf.extension.ExtensionManager", true, classLoader);
            Class<?> jsf2FilterClazz = Class.forName("com.jd.jsf.filter.Filter", true, classLoader);
            return extensionManagerClazz != null && jsf2FilterClazz != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
