/*
 * A metric bound to its registry id, which can create report suppliers for a given interval.
 */
package com.jd.evlerix.profiler.metric;

public interface RegisteredMetric<M extends Metric<M, S>, S extends MetricReportSupplier<M>> {
    int id();

    String key();

    M metric();

    S createReportSupplier(long intervalMillis);
}
