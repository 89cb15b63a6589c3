/*
 * A marker interface with no members.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

public interface ExtendedOriginInterceptor {
}
