/*
 * Installs the agent's OpenTracing tracer in each class loader that sees the OpenTracing 0.30.0
 * library. The agent's own loader is checked when the profiler initializes, and each new
 * interceptor class loader is checked when it is created. Wherever GlobalTracer comes from a jar
 * whose version is exactly 0.30.0, the registrar class is loaded through that loader and run. Load
 * or run failures are logged as warnings, not thrown, so the profiler and other loaders go on.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0;

import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.InterceptorEnvironmentInitializer;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.utils.JarUtils;

/**
 * OpenTracing 插件注册
 */
public class OpenTracingRegistrar implements ActivityService, InterceptorEnvironmentInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenTracingRegistrar.class);
    // 注册类
    private static final String REGISTRAR_CLASS_NAME = "com.jd.evlerix.plugin.opentracing.v0_30_0.impl.TracerRegistrar";
    // 支持的版本
    private static final String SUPPORT_VERSION = "0.30.0";

    @Override
    public void initialize(ProfilerContext context) {
        // 检查并注册
        checkAndRegister(AgentLoader.getClassLoader());
    }

    @Override
    public void shutdown() {

    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public int activeOrder() {
        return 0;
    }

    @Override
    public void onNewInterceptorClassloader(InterceptorClassLoader interceptorClassLoader) {
        checkAndRegister(interceptorClassLoader);
    }

    private void checkAndRegister(ClassLoader interceptorClassLoader) {
        // The registrar is looked up by name through the checked loader and run as a Runnable, so
        // this class holds no direct reference to it.
        if (available(interceptorClassLoader)) {
            try {
                Class<?> registrarClass = interceptorClassLoader.loadClass(REGISTRAR_CLASS_NAME);
                ((Runnable) registrarClass.newInstance()).run();
            } catch (ClassNotFoundException e) {
                // Both failure paths only log, so a broken loader leaves the others and the
                // profiler running.
                LOGGER.warn("load OpenTracing {} plugin error. ", SUPPORT_VERSION, e);
            } catch (Exception e) {
                LOGGER.warn("OpenTracing {} plugin register error", SUPPORT_VERSION, e);
            }
        }
    }

    private boolean available(ClassLoader classLoader) {
        try {
            // Passing true runs GlobalTracer's static setup in the target loader. A missing class
            // means the library is absent and nothing is registered.
            Class<?> clazz = Class.forName("io.opentracing.util.GlobalTracer", true, classLoader);
            String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
            String version = JarUtils.getVersion(path);
            // The version must equal "0.30.0" exactly: "0.31.0" and a null version are both
            // rejected.
            return SUPPORT_VERSION.equals(version);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
