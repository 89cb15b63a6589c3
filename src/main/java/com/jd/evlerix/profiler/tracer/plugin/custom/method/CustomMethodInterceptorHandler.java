/*
 * Defines the callbacks that both the inbound and the outbound interceptors call on a custom
 * method handler. They cover span setup, span naming, completion, and an exception message that is
 * logged on the span when it is non-null.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.custom.CustomInterceptorHandler;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public interface CustomMethodInterceptorHandler extends CustomInterceptorHandler {


    /**
     * @param span span
     */
    void initializeSpan(TracingSpan span);

    /**
     * Called on method entry before the span is created; its result becomes the span's name.
     */
    String getOperationName(InterceptorParam.MethodInterParam param, InterceptorContext context);

    void onComplete(final InterceptorParam.MethodInterParam param, final InterceptorContext context);

    String onException(final InterceptorParam.MethodInterParam param, final InterceptorContext context);
}
