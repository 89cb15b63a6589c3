/*
 * Pairs a metric with the id holder it was registered under, giving the holder's numeric id and
 * name as the metric's id and key. It also builds report suppliers by passing that same holder to
 * the metric.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.utils.IntIdHolder;

public class SimpleRegisteredMetric<M extends Metric<M, S>, S extends MetricReportSupplier<M>> implements RegisteredMetric<M, S> {

    private final IntIdHolder idHolder;
    private final M metric;

    public SimpleRegisteredMetric(IntIdHolder idHolder, M metric) {
        this.idHolder = idHolder;
        this.metric = metric;
    }

    @Override
    public int id() {
        return this.idHolder.getId();
    }

    @Override
    public String key() {
        return this.idHolder.getName();
    }

    @Override
    public M metric() {
        return this.metric;
    }

    @Override
    public S createReportSupplier(long intervalMillis) {
        // The metric itself builds the supplier; the holder is handed over so reports carry the
        // registered id and name.
        return metric.createReportSupplier(idHolder, intervalMillis);
    }

    @Override
    public String toString() {
        return "SimpleRegisteredMetric{" + "id=" + idHolder + ", metric=" + metric + '}';
    }
}
