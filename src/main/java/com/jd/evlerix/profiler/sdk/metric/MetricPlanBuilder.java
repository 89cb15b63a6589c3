/*
 * Builder for a MetricPlan. tagKeys sets the tag names, and build produces a plan whose
 * getOrCreate returns the metric for a given set of tag values. CounterBuilder and
 * HistogramBuilder fix the metric type, and each carries a NOOP whose plans always return the
 * matching no-op metric.
 */
package com.jd.evlerix.profiler.sdk.metric;

/**
 * 指标规划建造者
 */
public interface MetricPlanBuilder<T extends Metric> {

    MetricPlanBuilder<T> tagKeys(String... tagKeys);

    MetricPlan<T> build();

    interface CounterBuilder extends MetricPlanBuilder<Counter> {

        CounterBuilder NOOP = new CounterBuilder() {
            @Override
            public MetricPlanBuilder<Counter> tagKeys(String... tagKeys) {
                // Returns itself and ignores the keys, so the resulting plan accepts any tag
                // values.
                return this;
            }

            @Override
            public MetricPlan<Counter> build() {
                // Each build call creates a new anonymous plan. Both getOrCreate forms return
                // Counter.NOOP whatever tag values are passed, including null, because the array
                // is never read.
                return new MetricPlan<Counter>() {
                    @Override
                    public Counter getOrCreate(String[] tagVals) {
                        return Counter.NOOP;
                    }

                    @Override
                    public Counter getOrCreate() {
                        return Counter.NOOP;
                    }
                };
            }
        };
    }

    /**
     * Adds nothing beyond fixing the metric type to Histogram.
     */
    interface HistogramBuilder extends MetricPlanBuilder<Histogram> {
        // 目前无相关新增Api

        HistogramBuilder NOOP = new HistogramBuilder() {
            @Override
            public MetricPlanBuilder<Histogram> tagKeys(String... tagKeys) {
                return this;
            }

            @Override
            public MetricPlan<Histogram> build() {
                // Works like the counter NOOP, but every plan hands back Histogram.NOOP.
                return new MetricPlan<Histogram>() {
                    @Override
                    public Histogram getOrCreate(String[] tagVals) {
                        return Histogram.NOOP;
                    }

                    @Override
                    public Histogram getOrCreate() {
                        return Histogram.NOOP;
                    }
                };
            }
        };
    }
}
