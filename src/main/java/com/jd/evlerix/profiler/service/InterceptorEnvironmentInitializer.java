/*
 * SimpleTribe hook that receives each InterceptorClassLoader passed to
 * onNewInterceptorClassloader.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

/**
 * 拦截器Classloader构建时执行器，通常用于对特定类进行注入增强
 */
@SimpleTribe
public interface InterceptorEnvironmentInitializer {

    /**
     * Receives the loader object itself, so implementations can act on it directly.
     */
    void onNewInterceptorClassloader(InterceptorClassLoader interceptorClassloader);

}
