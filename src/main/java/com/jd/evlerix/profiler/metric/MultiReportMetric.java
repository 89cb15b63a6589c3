/*
 * A metric whose report suppliers return many entries per report.
 */
package com.jd.evlerix.profiler.metric;

public interface MultiReportMetric<M extends MultiReportMetric<M>> extends Metric<M, MetricMultiReportSupplier<M>> {
}
