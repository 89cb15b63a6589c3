/*
 * Gives outbound handlers no-op defaults for span setup and completion, and reports the thrown
 * exception's message on failure. A subclass must still supply the operation name and the carrier
 * injection.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public abstract class AbstractOutboundMethodInterceptorHandler implements OutboundMethodInterceptorHandler {


    @Override
    public void initializeSpan(TracingSpan span) {
        // do nothing
    }

    @Override
    public void onComplete(final InterceptorParam.MethodInterParam param, final InterceptorContext context) {
        // do nothing
    }

    @Override
    public String onException(final InterceptorParam.MethodInterParam param, final InterceptorContext context) {
        // OutboundCustomInterceptor logs this message on the span only when it is non-null, so an
        // exception without a message leaves no log entry.
        return context.getException().getMessage();
    }
}
