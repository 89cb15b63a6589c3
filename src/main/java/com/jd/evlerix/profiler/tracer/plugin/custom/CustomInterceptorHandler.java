/*
 * Marker type for handlers that custom interceptor adapters load and return.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom;

public interface CustomInterceptorHandler {
    
}
