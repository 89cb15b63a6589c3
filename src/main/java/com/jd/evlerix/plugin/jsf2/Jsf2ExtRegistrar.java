package com.jd.evlerix.plugin.jsf2;

import com.jd.evlerix.plugin.common.ExtRegistrar;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.load.InterceptorLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.InterceptorEnvironmentInitializer;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
    /**
     * Loaders announced before initialize(); they are registered once the context is known.
     */
    private List<InterceptorClassLoader> pendingLoaders = new ArrayList<>();

    @Override
    public void initialize(ProfilerContext profilerContext) {
        List<InterceptorClassLoader> loaders;
        synchronized (this) {
            this.profilerContext = profilerContext;
            loaders = new ArrayList<>(pendingLoaders);
            pendingLoaders.clear();
        }
        // The agent's own loader is handled at startup in the same way as any later interceptor
        // loader, through the interceptor loader InterceptorLoader keeps for it, so the filters
        // share their plug-in classes with the interceptors woven into that loader.
        if (available(AgentLoader.getClassLoader())) {
            try {
                Object registrar = InterceptorLoader.load(REGISTRAR_CLASS_NAME, AgentLoader.getClassLoader(), profilerContext);
                loaders.add((InterceptorClassLoader) registrar.getClass().getClassLoader());
            } catch (Exception e) {
                LOGGER.warn("load JSF2ExtensionLoaderRegistrar plugin error.", e);
            }
        }
        for (InterceptorClassLoader loader : loaders) {
            onNewInterceptorClassloader(loader);
        }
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
        if (profilerContext == null) {
            pendingLoaders.add(interceptorClassLoader);
            return;
        }
        if (available(interceptorClassLoader)) {
            try {
                Class<?> registrarClass = interceptorClassLoader.loadClass(REGISTRAR_CLASS_NAME);
                ExtRegistrar instance = (ExtRegistrar) registrarClass.newInstance();
                // Registration is keyed by the marked class, the JSF2 library's class as this
                // loader sees it. A later loader of the same library is skipped, though a new
                // instance is still created for it.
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
