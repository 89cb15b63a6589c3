/*
 * Traces a method as the entry point of a call. On entry it opens a span named by the handler and
 * created with the carrier the handler provides, then lets the handler decorate the span. On exit
 * it runs the handler's completion hook and finishes the span. On exception it marks the current
 * span as failed and logs the handler's message. Exit and exception do nothing when the context is
 * flagged as not traced.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom.method;

import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.custom.CustomInterceptorAdapter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class InboundCustomInterceptor implements AroundMethodInterceptor {


    private final InboundMethodInterceptorHandler handler;
    private final Component component;

    public InboundCustomInterceptor(CustomInterceptorAdapter<InboundMethodInterceptorHandler> methodHandlerInterceptorAdapter) {
        this.handler = methodHandlerInterceptorAdapter.getHandler();
        this.component = methodHandlerInterceptorAdapter.getComponent();
    }


    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        String operationName = handler.getOperationName(param, context);
        // The handler's carrier is passed to createSpan together with the name and the component
        // taken from the adapter.
        TracingSpan span = ContextManager.createSpan(operationName, component, handler.getCarrierCode(param, context));
        handler.initializeSpan(span);
    }

    @Override
    public void onMethodExit(final InterceptorParam.MethodInterParam param, final InterceptorContext context) {
        if (!context.isTrace()) {
            return;
        }
        try {
            handler.onComplete(param, context);
        } finally {
            // The finally block makes sure the span opened in onMethodEnter is finished even when
            // the handler's onComplete throws.
            ContextManager.finishCurrentSpan();
        }

    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!context.isTrace()) {
            return;
        }
        // Only logs the error; onMethodExit, which runs after this, finishes the span.
        final String exceptionMessage = handler.onException(param, context);
        // A null message from the handler skips both the error mark and the log.
        if (exceptionMessage != null) {
            ContextManager.currentSpan().error().log("ex", exceptionMessage);
        }
    }


}
