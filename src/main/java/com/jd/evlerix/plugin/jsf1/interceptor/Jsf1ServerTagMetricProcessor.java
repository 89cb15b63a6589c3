/*
 * Extends the upstream metric processor with two more dynamic tags, the provider alias and the
 * calling app name, both read from the Jsf1ServerInvokeContext on the span.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;

public class Jsf1ServerTagMetricProcessor extends MetricProcessors.UpstreamTagMetricProcessor {

    public Jsf1ServerTagMetricProcessor(MetricRegistry metricRegistry, ProfilerContext profilerContext, MetricTagResource staticTagResource) {
        super(metricRegistry, profilerContext, staticTagResource);
    }

    @Override
    protected void fillTagValues(String[] tagValues, int next, TracingContext tracingContext, TracingSpanContext spanContext) {
        Jsf1ServerInvokeContext invokeContext = (Jsf1ServerInvokeContext) spanContext.getAttribute();
        // The values fill slots next and next+1, in the order of the two keys appended last;
        // without a context both are "unknown".
        tagValues[next++] = invokeContext != null ? invokeContext.getTargetAlias() : "unknown";
        tagValues[next] = invokeContext != null ? invokeContext.getJsfAppName() : "unknown";
    }

    @Override
    protected String[] initDynamicTagKeys() {
        String[] originKeys = super.initDynamicTagKeys();

        // Copies the parent's keys and appends two, so three parent keys give five, with ALIAS at
        // index 3 and FAPP at index 4.
        String[] newKeys = new String[originKeys.length + 2];
        System.arraycopy(originKeys, 0, newKeys, 0, originKeys.length);
        newKeys[originKeys.length] = "ALIAS";
        newKeys[originKeys.length + 1] = "FAPP";
        return newKeys;
    }
}
