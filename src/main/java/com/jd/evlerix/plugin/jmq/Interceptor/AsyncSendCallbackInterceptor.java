/*
 * Closes the trace of an asynchronous send when its callback runs. MessageProducerInterceptor
 * stores a ContextSnapshot in the callback's extension field. OnSuccess resumes that snapshot when
 * success is entered and finishes the resumed span when success returns. OnException resumes it,
 * marks it as an error with the reported Throwable and finishes it, all before the body of
 * execption runs. A callback without a snapshot is left untraced by both.
 */
package com.jd.evlerix.plugin.jmq.Interceptor;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class AsyncSendCallbackInterceptor {
    private static final Component COMPONENT = BuiltInComponent.JMQ_PRODUCER;
    private static final String ON_SUCCESS_OPERATION_NAME = COMPONENT.namePrefix() + "jmq.producer.async";
    /**
     * Both names are equal, so a successful and a failed callback produce spans with the same
     * operation name that differ only by the error mark.
     */
    private static final String ON_EXCEPTION_OPERATION_NAME = COMPONENT.namePrefix() + "jmq.producer.async";

    /**
     * Resumes the saved context around the callback and finishes the span when it returns.
     */
    public static class OnSuccess implements AroundMethodInterceptor, ExtendedOriginInterceptor, MetricTagResource {

        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {
            ExtendedOriginClass originClass = methodInterParam.getExtendedOrigin();
            ContextSnapshot contextSnapshot = (ContextSnapshot) originClass.getEvleRixField();
            // The flag ties exit to entry: onMethodExit finishes a span only when this call
            // resumed one, so a callback without a snapshot never closes some other current span.
            interceptorContext.setTrace(contextSnapshot != null);
            if (contextSnapshot != null) {
                ContextManager.resume(contextSnapshot, ON_SUCCESS_OPERATION_NAME);
            }
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {
            if (interceptorContext.isTrace()) {
                ContextManager.finishCurrentSpan();
            }
        }

        /**
         * Left empty, so a Throwable thrown from success is not logged on the resumed span.
         */
        @Override
        public void onException(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {

        }

        @Override
        public Pair[] getMetricTags() {
            return COMPONENT.getMetricTags();
        }
    }

    /**
     * Does all its work in onMethodEnter, so the error span opens and closes before the callback
     * body runs and its duration covers none of that body's work.
     */
    public static class OnException implements AroundMethodInterceptor, ExtendedOriginInterceptor, MetricTagResource {

        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {
            ExtendedOriginClass originClass = methodInterParam.getExtendedOrigin();
            ContextSnapshot contextSnapshot = (ContextSnapshot) originClass.getEvleRixField();
            if (contextSnapshot == null) {
                return;
            }
            ContextManager.resume(contextSnapshot, ON_EXCEPTION_OPERATION_NAME);
            // Index 1 is the Throwable in the two-argument execption(PutMessage, Throwable) form;
            // the cast assumes that layout.
            ContextManager.currentSpan().error().log("ex", (Throwable) methodInterParam.getOriginArgs()[1]);
            ContextManager.finishCurrentSpan();
        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {

        }

        @Override
        public void onException(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {

        }

        @Override
        public Pair[] getMetricTags() {
            return COMPONENT.getMetricTags();
        }
    }

}
