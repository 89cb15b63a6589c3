/*
 * Traces JSF decode calls as codec spans. onMethodEnter opens a span unless codec tracing is
 * switched off or a codec span is already current, which keeps codec spans from nesting.
 * onMethodExit finishes the node without reporting it. When that returns a node context, the
 * context is stored on the decoded result's extended field, where the encoder interceptor can
 * later pick it up. The enable flag follows the CODEC_TRACING config, which defaults to true.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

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
 * 用于跟踪JSF解码方法的拦截器<p>
 * <code>advice = {@link #onMethodEnter(InterceptorParam.MethodInterParam, InterceptorContext)}</code>
 */
public class Jsf1DecoderInterceptor implements AroundMethodInterceptor, EnhanceTargetAware, ProfilerContextAware, AdvancedMetricPolicy {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf1DecoderInterceptor.class);

    private static final Component COMPONENT = BuiltInComponent.JSF_CODEC;
    private static final String CONSUMER_FQON_TAG = BuiltInComponent.JSF_CONSUMER.namePrefix() + "<ON>";

    /**
     * Written by the config tracker and read on each onMethodEnter.
     */
    private boolean enable = true;

    /**
     * Used until setEnhanceTargetClassName replaces it with a name built from the class name.
     */
    private String operationName = COMPONENT.namePrefix() + "decoder";

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // When a codec span is already current, the decode call is counted inside that span and no
        // new one is opened.
        if (!enable || (ContextManager.currentSpanComponent() == COMPONENT)) {
            context.setTrace(false);
            return;
        }

        ContextManager.createSpan(operationName, COMPONENT);
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!context.isTrace()){
            return;
        }
        Object result = context.getOriginResult();
        TracingSpan span = ContextManager.currentSpan();
        // The node context is not reported here; when it is non-null it travels with the result
        // object instead.
        TracingNodeContext tracingNodeContext = ContextManager.getContext().finishButNoReport();
        if (tracingNodeContext != null) {
            // Only results of extended classes can carry the node context; for any other result it
            // is dropped.
            if (result instanceof ExtendedOriginClass) {
                ((ExtendedOriginClass) result).setEvleRixField(tracingNodeContext);
            }
        } else {
            if (ContextManager.isCollectDetail()){
                // When no node context comes back, in detail mode the span is tagged with the
                // consumer operation placeholder.
                span.tag("@FQON", CONSUMER_FQON_TAG);
            }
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
        // For example, the class "x.Codec" gives the name prefix + "x.Codec#decode".
        operationName = COMPONENT.namePrefix() + enhanceTargetClassName + "#decode";
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        // Subscribes to CODEC_TRACING with a default of true, so decoding is traced unless the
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
