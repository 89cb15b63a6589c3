/*
 * Computes the per-span metric tags and metric id for JSF consumer spans. The dynamic tag plan has
 * a single ALIAS dimension whose value comes from the Jsf2ConsumerInvokeContext stored as the span
 * attribute. The metric id is the one IdGenerateService assigns to the span's operation name.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.SimpleMetricTagPlan;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.utils.IntIdHolder;

/**
 * Jsf2ConsumerTagMetricProcessor
 */
public class Jsf2ConsumerTagMetricProcessor extends MetricProcessors.AbstractDynamicTagMetricProcessor {
    private final static Logger LOGGER = LoggerFactory.getLogger(Jsf2ConsumerTagMetricProcessor.class);
    private final IdGenerateService idGenerateService;

    public Jsf2ConsumerTagMetricProcessor(MetricRegistry metricRegistry, ProfilerContext profilerContext, MetricTagResource staticTagResource) {
        super(metricRegistry, profilerContext, staticTagResource);
        this.idGenerateService = profilerContext.getService(IdGenerateService.class);
    }

    @Override
    protected MetricTagFeature getDynamicTagFeature(TracingContext tracingContext, TracingSpanContext spanContext) {
        // Casts any span attribute here to Jsf2ConsumerInvokeContext, the type the filter and the
        // handler interceptor set; a span without an attribute gets no dynamic tag feature.
        Jsf2ConsumerInvokeContext invokeContext = (Jsf2ConsumerInvokeContext) spanContext.getAttribute();
        if (invokeContext == null) {
            return null;
        }

        String targetAlias = invokeContext.getTargetAlias();

        // The feature is looked up by the alias value, for example "default" when
        // StringUtil.getOrDefault fell back for the invocation.
        return getDynamicTagPlan().getFeature(targetAlias);
    }

    @Override
    protected IntIdHolder getMetricIdHolder(TracingContext tracingContext, TracingSpanContext spanContext) {
        String operationName = spanContext.getOperationName();
        // An empty operation name yields no metric id.
        if (StringUtil.isEmpty(operationName)) {
            return null;
        }
        return idGenerateService.operationId(operationName);
    }

    @Override
    protected SimpleMetricTagPlan initDynamicTagPlan() {
        return SimpleMetricTagPlan.create("ALIAS");
    }
}
