/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

public interface EvleRixInterceptor {
}
