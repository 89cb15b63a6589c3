/*
 * Traces a method that makes an outgoing call. On entry it opens a span named by the handler and
 * lets the handler decorate it. It then asks ContextManager to fill a fresh ContextCarrier and
 * hands that carrier to the handler for injection. Exit runs the handler's completion hook and
 * finishes the span even if the hook throws. An exception marks the current span as failed with
 * the handler's message. Exit and exception do nothing when the context is flagged as not traced.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.custom.CustomInterceptorAdapter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class OutboundCustomInterceptor implements AroundMethodInterceptor {


    private final OutboundMethodInterceptorHandler handler;
    private final Component component;

    public OutboundCustomInterceptor(CustomInterceptorAdapter<OutboundMethodInterceptorHandler> methodHandlerInterceptorAdapter) {
        this.handler = methodHandlerInterceptorAdapter.getHandler();
        this.component = methodHandlerInterceptorAdapter.getComponent();
    }


    @Override
    public void onMethodEnter(final InterceptorParam.MethodInterParam param, final InterceptorContext context) {
        // 创建span
        String operationName = handler.getOperationName(param, context);
        // Unlike the inbound interceptor, no carrier is passed when the span is created.
        TracingSpan span = ContextManager.createSpan(operationName, component);
        handler.initializeSpan(span);
        ContextCarrier contextCarrier = new ContextCarrier();
        // injectCarrierCode is skipped when inject returns false, and the new carrier is then
        // simply dropped.
        if (ContextManager.inject(contextCarrier)) {
            handler.injectCarrierCode(param, context, contextCarrier);
        }
    }

    @Override
    public void onMethodExit(final InterceptorParam.MethodInterParam param, final InterceptorContext context) {
        if (!context.isTrace()) {
            return;
        }
        try {
            handler.onComplete(param, context);
        } finally {
            // The finally block makes sure the span is finished even when onComplete throws.
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(final InterceptorParam.MethodInterParam param, final InterceptorContext context) {
        if (!context.isTrace()) {
            return;
        }
        // Only logs the error; onMethodExit, which runs after this, finishes the span.
        final String exceptionMessage = handler.onException(param, context);
        if (exceptionMessage != null) {
            // Runs only for a non-null message, so a handler can suppress the error mark by
            // returning null.
            ContextManager.currentSpan().error().log("ex", exceptionMessage);
        }
    }

}
