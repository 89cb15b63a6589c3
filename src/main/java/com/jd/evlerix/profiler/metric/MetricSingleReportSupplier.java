/*
 * Supplier for single-entry metrics; get returns one report entry for a given time.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;

public interface MetricSingleReportSupplier<T extends SingleReportMetric<T>> extends MetricReportSupplier<T> {
    MetricReportEntry get(long time);
}
