/*
 * Lists the scopes that the Scope annotation can bind an interceptor to.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

public enum InterceptorScope {

    CLASSLOADER_SINGLETON,

    INTERCEPT_POINT,
}
