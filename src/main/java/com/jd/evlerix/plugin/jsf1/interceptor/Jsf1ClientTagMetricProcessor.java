/*
 * Gives per-span dynamic metric tags and metric ids for JSF client calls. The ALIAS tag comes from
 * the Jsf1ClientInvokeContext stored as the span attribute. A span with no such attribute gets no
 * dynamic feature. The metric id is the operation id that IdGenerateService returns for the span's
 * operation name, and an empty name yields no id.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.SimpleMetricTagPlan;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.utils.IntIdHolder;

public class Jsf1ClientTagMetricProcessor extends MetricProcessors.AbstractDynamicTagMetricProcessor {

    private final IdGenerateService idGenerateService;

    public Jsf1ClientTagMetricProcessor(MetricRegistry metricRegistry, ProfilerContext profilerContext, MetricTagResource staticTagResource) {
        super(metricRegistry, profilerContext, staticTagResource);
        // The id service is looked up once and reused for every span.
        idGenerateService = profilerContext.getService(IdGenerateService.class);
    }

    @Override
    protected MetricTagFeature getDynamicTagFeature(TracingContext tracingContext, TracingSpanContext spanContext) {
        Jsf1ClientInvokeContext invokeContext = (Jsf1ClientInvokeContext) spanContext.getAttribute();
        // A span with no attribute, for example one opened without injection succeeding, yields
        // null and so gets no alias tag.
        if (invokeContext == null) return null;
        String targetAlias = invokeContext.getTargetAlias();
        return getDynamicTagPlan().getFeature(
                targetAlias
        );
    }

    @Override
    protected IntIdHolder getMetricIdHolder(TracingContext tracingContext, TracingSpanContext spanContext) {
        String operationName = spanContext.getOperationName();
        if (StringUtil.isEmpty(operationName)){
            return null;
        }
        return idGenerateService.operationId(operationName);
    }

    @Override
    protected SimpleMetricTagPlan initDynamicTagPlan() {
        // The plan has a single dimension, "ALIAS", which getDynamicTagFeature fills with the
        // target alias.
        return SimpleMetricTagPlan.create("ALIAS");
    }
}
