/*
 * Lets a module supply its own MetricProcessor, built against the MetricRegistry it is given.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.metric.MetricRegistry;

public interface AdvancedMetricPolicy {
    MetricProcessor metricProcessor(MetricRegistry registry);
}
