/*
 * Traces each four-argument MessageProducer.send. Argument 0 is read as the message list, 2 as the
 * async flag and 3 as the callback. A span is created first, then the snapshot for an asynchronous
 * callback is taken, then every message's construction-time carrier is written to its evlerix
 * attribute for MessageListenerInterceptor. The span is finished on exit, and any exception is
 * logged on it.
 */
package com.jd.evlerix.plugin.jmq.Interceptor;

import com.jd.jmq.client.producer.AsyncSendCallback;
import com.jd.jmq.common.message.Message;
import com.jd.jmq.common.network.command.Command;
import com.jd.jmq.common.network.command.PutMessage;
import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import java.util.List;

/**
 * Wraps a synchronous or asynchronous send in a producer span and hands trace context to the
 * messages and, for an asynchronous send, to the callback.
 */
public class MessageProducerInterceptor implements AroundMethodInterceptor, EnhanceTargetAware, MetricTagResource {
    private static final BuiltInComponent COMPONENT = BuiltInComponent.JMQ_PRODUCER;
    private String operationName;

    public MessageProducerInterceptor() {
        operationName = COMPONENT.namePrefix() + "jmq.producer.send";
    }

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam interceptorParam, InterceptorContext interceptorContext) {
        Boolean isAsync = (Boolean) interceptorParam.getOriginArgs()[2];
        // The span must exist before snapshot() below, so that the snapshot, and so the span the
        // callback later resumes, refers to this send.
        ContextManager.createSpan(this.operationName, COMPONENT);

        List<Message> messages = (List<Message>) interceptorParam.getOriginArgs(0);
        if (isAsync) { // 异步模式，处理callback
            Object callback = interceptorParam.getOriginArgs(3);
            // Only callbacks enhanced through AysncSendCallBackPluginIntro implement
            // ExtendedOriginClass; a non-null callback of any other class gets no snapshot, and
            // its completion is not traced.
            if (callback instanceof ExtendedOriginClass) {
                ((ExtendedOriginClass) callback).setEvleRixField(ContextManager.snapshot());
            } else if (callback == null) {
                // A null callback is replaced in the argument array by an anonymous one that only
                // prints; it receives no snapshot, so the callback interceptors find none for it.
                interceptorParam.getOriginArgs()[3] = new AsyncSendCallback() {
                    public void success(PutMessage putMessage, Command command) {
                        // 可以修改参入参数
                        System.out.println("可以修改参入参数");
                    }

                    public void execption(PutMessage putMessage, Throwable throwable) {
                        // 可以修改参入参数
                        System.out.println("可以修改参入参数");
                    }
                };
            }
        }
        { // 两种模式都注入上下文
            // Copies the carrier attached when each Message was constructed into the "evlerix"
            // attribute, which MessageListenerInterceptor reads on the consumer side. The
            // propagated context is the one current at construction, not this send span.
            for (Message message : messages) {
                // The cast assumes every Message was enhanced by MessageConstructorPluginIntro and
                // so implements ExtendedOriginClass.
                ContextCarrier contextCarrier = (ContextCarrier) ((ExtendedOriginClass) message).getEvleRixField();
                // messages built outside a traced context carry no carrier
                if (contextCarrier == null) {
                    continue;
                }
                String encoding = contextCarrier.encode2Base64Str();
                message.setAttribute("evlerix", encoding);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam interceptorParam, InterceptorContext interceptorContext) {
        // Finishes unconditionally because onMethodEnter always creates a span, unlike the
        // listener and callback interceptors, which check a trace flag.
        ContextManager.finishCurrentSpan();
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {
        ContextManager.currentSpan().error().log("ex", interceptorContext.getException());
    }

    @Override
    public void setEnhanceTargetClassName(String enhanceTargetClassName) {
        // For example, a target named com.jd.jmq.client.producer.MessageProducer gives the
        // component prefix followed by that class name, replacing the default send name.
        this.operationName = COMPONENT.namePrefix() + enhanceTargetClassName;
    }

    @Override
    public Pair[] getMetricTags() {
        return COMPONENT.getMetricTags();
    }
}
