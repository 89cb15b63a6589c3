/*
 * Traces JSF encode calls as codec spans. onMethodEnter skips the call when codec tracing is off,
 * when a codec span is already current, or when the argument is not a BaseMessage. If the message
 * carries a node context that the decoder left on it, the new span is joined to that upstream node
 * and tagged as a provider operation. Otherwise a span is opened only in detail-collection mode
 * and tagged as a consumer operation. Exit and exception handling apply only to spans opened here.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.msg.BaseMessage;
import com.jd.evlerix.plugin.jsf1.Jsf1PluginConfig;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingNodeContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.utils.SmartKey;

/**
 * 拦截JSF编码方法, 第一个参数为待编码的消息<p>
 * <code>advice = {@link #onMethodEnter(InterceptorParam.MethodInterParam, InterceptorContext)}</code>
 */
public class Jsf1EncoderInterceptor implements AroundMethodInterceptor, EnhanceTargetAware, ProfilerContextAware, AdvancedMetricPolicy {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf1EncoderInterceptor.class);

    private static final Component COMPONENT = BuiltInComponent.JSF_CODEC;
    private static final String CONSUMER_FQON_TAG = BuiltInComponent.JSF_CONSUMER.namePrefix() + "<ON>";
    private static final String PROVIDER_FQON_TAG = BuiltInComponent.JSF_PROVIDER.namePrefix() + "<ON>";

    /**
     * Written by the config tracker and read on each onMethodEnter.
     */
    private boolean enable = true;

    /**
     * Used until setEnhanceTargetClassName replaces it with a name built from the class name.
     */
    private String operationName = COMPONENT.namePrefix() + "encoder";

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!enable) {
            context.setTrace(false);
            return;
        }

        if (ContextManager.currentSpanComponent() == COMPONENT) {
            //当前处于JSF-CODEC范畴, 不用堆栈式拦截.
            context.setTrace(false);
            return;
        }

        Object message = param.getOriginArgs(0);
        if (!(message instanceof BaseMessage)) {
            context.setTrace(false);
            return;
        }

        if (message instanceof ExtendedOriginClass) {
            // Takes the node context that the decode path stored on this message.
            TracingNodeContext upperTracingNode = (TracingNodeContext) ExtendedOriginClass.Tools.takeField(message);
            if (upperTracingNode != null) {
                TracingSpan span = ContextManager.createSpan(operationName, COMPONENT);

                TracingNodeContext currentTracingNode = ContextManager.getContext().currentTracingNode();

                // The trace id, father node id and father span id are copied so the encode span
                // shows up inside the upstream request's trace, under the same parent as that
                // node's first span.
                currentTracingNode.setTraceId(upperTracingNode.getTraceId());
                currentTracingNode.setFatherNodeId(upperTracingNode.getFatherNodeId());
                // The upstream node is expected to hold at least one span; get(0) on an empty list
                // would throw.
                TracingSpanContext upperFirstSpan = (TracingSpanContext) upperTracingNode.getSpans().get(0);
                span.setFatherSpanId(upperFirstSpan.getFatherSpanId());
                span.tag("@FQON", PROVIDER_FQON_TAG);

                // The report flag and upstream carrier are carried over, so the joined node is
                // reported only if the upstream node would have been.
                currentTracingNode.setReport(upperTracingNode.isReport());
                currentTracingNode.setUpstreamCarrier(upperTracingNode.getUpstreamCarrier());
                // Returning here skips the detail check below, so joined spans are opened whatever
                // the collect-detail setting.
                return;
            }
        }

        if (ContextManager.isCollectDetail()){
            ContextManager.createSpan(operationName, COMPONENT).tag("@FQON", CONSUMER_FQON_TAG);
        }else{
            // Outside detail mode a standalone encode gets no span, so exit and exception do
            // nothing for it.
            context.setTrace(false);
            return;
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()){
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!context.isTrace()){
            return;
        }

        ContextManager.currentSpan().error()
                .log("ex", context.getException());
    }

    @Override
    public void setEnhanceTargetClassName(String enhanceTargetClassName) {
        // For example, the class "x.Codec" gives the name prefix + "x.Codec#encode".
        operationName = COMPONENT.namePrefix() + enhanceTargetClassName + "#encode";
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        // Subscribes to CODEC_TRACING with a default of true, so encoding is traced unless the
        // config turns it off.
        profilerContext.getService(ConfigurationService.class).trackConfig(Jsf1PluginConfig.CODEC_TRACING, true, new ConfigurationService.ConfigTracker<Boolean>() {
            @Override
            public void update(SmartKey<Boolean> key, Boolean value) {
                enable = value;
            }
        });
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // Codec spans produce no metrics.
        return MetricProcessors.NOOP;
    }
}
