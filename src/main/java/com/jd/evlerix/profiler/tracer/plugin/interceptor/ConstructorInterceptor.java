/*
 * Callback contract for intercepted constructors, which receives the constructed object and its
 * arguments in one param.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

public interface ConstructorInterceptor extends EvleRixInterceptor {

    /**
     *
     * @param param 入参
     */
    void onConstructed(InterceptorParam.ConstructorInterParam param);
}
