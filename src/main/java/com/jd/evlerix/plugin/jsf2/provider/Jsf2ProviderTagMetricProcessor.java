/*
 * Adds two dynamic tags, ALIAS and FAPP, after the upstream processor's own tags, taking their
 * values from the span's Jsf2ProviderInvokeContext. The key order in initDynamicTagKeys and the
 * write order in fillTagValues must match.
 */
package com.jd.evlerix.plugin.jsf2.provider;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;

public class Jsf2ProviderTagMetricProcessor extends MetricProcessors.UpstreamTagMetricProcessor {
    public Jsf2ProviderTagMetricProcessor(MetricRegistry metricRegistry,
                                          ProfilerContext profilerContext,
                                          MetricTagResource staticTagResource) {
        super(metricRegistry, profilerContext, staticTagResource);
    }

    @Override
    protected void fillTagValues(String[] tagValues, int next, TracingContext tracingContext, TracingSpanContext spanContext) {
        // A span without this attribute gets "unknown" for both tags; the cast assumes any
        // attribute present is a Jsf2ProviderInvokeContext.
        Jsf2ProviderInvokeContext invokeContext = (Jsf2ProviderInvokeContext) spanContext.getAttribute();
        // next is the first slot after the parent's values; these two writes follow the key order
        // of initDynamicTagKeys.
        tagValues[next++] = invokeContext != null ? invokeContext.getTargetAlias() : "unknown";
        tagValues[next] = invokeContext != null ? invokeContext.getJsfAppName() : "unknown";
    }

    @Override
    protected String[] initDynamicTagKeys() {
        String[] originKeys = super.initDynamicTagKeys();
        // With three parent keys the new array has length five, with ALIAS at index 3 and FAPP at
        // index 4.
        String[] newKeys = new String[originKeys.length + 2];
        System.arraycopy(originKeys, 0, newKeys, 0, originKeys.length);
        newKeys[originKeys.length] = "ALIAS";
        newKeys[originKeys.length + 1] = "FAPP";
        return newKeys;
    }
}
