/*
 * Registers Slf4jMdcSpanService as a SpanLifeCycleHandler in each new interceptor class loader
 * that can see org.slf4j.MDC; loaders without it get nothing.
 */
package com.jd.evlerix.plugin.mdc;

import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.InterceptorEnvironmentInitializer;
import com.jd.evlerix.profiler.service.SpanLifeCycleHandler;

public class Slf4jMdcRegistrar implements InterceptorEnvironmentInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(Slf4jMdcRegistrar.class);

    /**
     * Named by string and loaded through the interceptor loader, so this class itself never links
     * against slf4j.
     */
    private static final String MDC_PLUGIN_CLASS_NAME = "com.jd.evlerix.plugin.mdc.Slf4jMdcSpanService";

    @Override
    public void onNewInterceptorClassloader(InterceptorClassLoader interceptorClassLoader) {
        if (available(interceptorClassLoader)) {
            try {
                // newInstance needs a public no-argument constructor; an object of the wrong type
                // fails at the cast and lands in the generic catch.
                Class<?> aClass = interceptorClassLoader.loadClass(MDC_PLUGIN_CLASS_NAME);
                interceptorClassLoader.registerLocalService(
                        SpanLifeCycleHandler.class, (SpanLifeCycleHandler) aClass.newInstance());
            } catch (ClassNotFoundException e) {
                LOGGER.warn("load MDC plugin error. ", e);
            } catch (Exception e) {
                LOGGER.warn("Slf4j MDC plugin register error", e);
            }
        }
    }

    private boolean available(ClassLoader classLoader) {
        try {
            // Initializing the class here means a failure in MDC's static setup surfaces as an
            // Error, not a ClassNotFoundException, and is not caught.
            Class.forName("org.slf4j.MDC", true, classLoader);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
