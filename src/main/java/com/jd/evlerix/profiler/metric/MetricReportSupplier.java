/*
 * Per-interval reporting object for one metric, giving the metric id, the owning metric, the
 * interval, and a destroy hook.
 */
package com.jd.evlerix.profiler.metric;

public interface MetricReportSupplier<T extends Metric> {
    int metricId();

    T metric();

    void destroy();

    long intervalMillis();

    int intervalSec();
}
