/*
 * Entry point for defining metrics. histogram and counter return builders that are then given tag
 * keys and built into a MetricPlan, from which concrete metrics are fetched by tag values. gauges
 * instead registers a value source directly under a name and tags.
 */
package com.jd.evlerix.profiler.sdk.metric;

import java.util.Collection;

/**
 * 指标定义顶层接口
 */
public interface EvlerixMetricRegistry {

    /**
     * NOOP hands back the builders' own NOOP instances, whose plans yield only no-op metrics, and
     * gauges ignores all of its arguments.
     */
    EvlerixMetricRegistry NOOP = new EvlerixMetricRegistry() {
        @Override
        public MetricPlanBuilder.HistogramBuilder histogram(String name) {
            return MetricPlanBuilder.HistogramBuilder.NOOP;
        }

        @Override
        public MetricPlanBuilder.CounterBuilder counter(String name) {
            return MetricPlanBuilder.CounterBuilder.NOOP;
        }

        @Override
        public void gauges(String name, Collection<MetricTag> tags, Gauges gauges) {
        }
    };

    /**
     * 构建直方图规则
     */
    MetricPlanBuilder.HistogramBuilder histogram(String name);

    /**
     * 构建Counter规则
     */
    MetricPlanBuilder.CounterBuilder counter(String name);

    /**
     * 定义一个指标，包含Tag
     */
    void gauges(String name, Collection<MetricTag> tags, Gauges gauges);
}
