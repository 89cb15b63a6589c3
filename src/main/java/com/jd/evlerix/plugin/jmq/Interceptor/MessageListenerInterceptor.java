/*
 * Opens a consumer span around each traced listener's onMessage call, taking its parent from the
 * evlerix attribute that MessageProducerInterceptor wrote. The parent context is read only when
 * the batch holds exactly one message. A call made while the current span already belongs to the
 * consumer component opens no new span, and the trace flag then keeps onMethodExit and onException
 * away from that outer span.
 */
package com.jd.evlerix.plugin.jmq.Interceptor;

import com.jd.jmq.common.message.Message;
import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import java.util.List;

public class MessageListenerInterceptor implements AroundMethodInterceptor, EnhanceTargetAware, MetricTagResource {

    private static final BuiltInComponent COMPONENT = BuiltInComponent.JMQ_CONSUMER;
    /**
     * Per-instance name that starts as a fixed default and is replaced by
     * setEnhanceTargetClassName.
     */
    private String operationName;

    public MessageListenerInterceptor() {
        operationName = COMPONENT.namePrefix() + "jmq.listener.receive";
    }

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam interceptorParam, InterceptorContext interceptorContext) {
        List<Message> messages = (List<Message>) interceptorParam.getOriginArgs(0);
        String message = null;
        // A batch of three messages, or an empty or null list, leaves message null, so the span is
        // created without a propagated parent even when every message carries one.
        if (messages != null && messages.size() == 1) {
            message = messages.get(0).getAttribute("evlerix");
        }
        TracingSpan span = ContextManager.currentSpan();
        // The component decides nesting, not the span name: a listener called from inside another
        // traced onMessage sees a JMQ_CONSUMER span and is skipped.
        if (span.getComponent() != COMPONENT) {
            ContextManager.createSpan(operationName, COMPONENT, message, CarrierCodec.BASE64_CONVERTER);
        } else {
            interceptorContext.setTrace(false);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam interceptorParam, InterceptorContext interceptorContext) {
        if (interceptorContext.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {
        if (interceptorContext.isTrace()) {
            ContextManager.currentSpan().error().log("ex", interceptorContext.getException());
        }
    }

    @Override
    public void setEnhanceTargetClassName(String enhanceTargetClassName) {
        this.operationName = COMPONENT.namePrefix() + enhanceTargetClassName;
    }

    @Override
    public Pair[] getMetricTags() {
        return COMPONENT.getMetricTags();
    }
}
