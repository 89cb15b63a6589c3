/*
 * Supplier for metrics that return a collection of report entries for a given time and time
 * window.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;

import java.util.Collection;

public interface MetricMultiReportSupplier<T extends MultiReportMetric<T>> extends MetricReportSupplier<T> {
    Collection<MetricReportEntry> get(long time, int timeWindow);
}
