/*
 * Callback that derives metrics from a tracing context and one span's context;
 * AdvancedMetricPolicy supplies the instances.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;

public interface MetricProcessor {
    void processMetric(TracingContext tracingContext,TracingSpanContext spanContext);
}
