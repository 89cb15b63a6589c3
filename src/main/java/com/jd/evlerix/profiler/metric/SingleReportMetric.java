/*
 * A metric whose report supplier type is fixed to MetricSingleReportSupplier.
 */
package com.jd.evlerix.profiler.metric;

public interface SingleReportMetric<M extends SingleReportMetric<M>> extends Metric<M, MetricSingleReportSupplier<M>> {
}
