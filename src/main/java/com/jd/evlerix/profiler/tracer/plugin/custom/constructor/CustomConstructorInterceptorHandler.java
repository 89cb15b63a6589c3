/*
 * Declares the single callback a custom handler implements to receive the constructor
 * interceptions that CustomConstructorInterceptor relays to it.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.constructor;

import com.jd.evlerix.profiler.tracer.plugin.custom.CustomInterceptorHandler;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public interface CustomConstructorInterceptorHandler extends CustomInterceptorHandler {

    void onConstructed(InterceptorParam.ConstructorInterParam param);
}
