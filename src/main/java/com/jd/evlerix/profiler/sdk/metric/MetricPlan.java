package com.jd.evlerix.profiler.sdk.metric;

/**
 * 指标规划
 */
public interface MetricPlan<T extends Metric> {

    /**
     * 获取具体执行规划
     * 注意，这里tagVals必须和MetricPlanBuilder#tagKeys入参数量一一对应
     * @param tagVals tag values
     * @return specific metric
     */
    T getOrCreate(String[] tagVals);

    /**
     * 获取具体执行规划
     * 此函数适用于没有扩展Tag Histogram
     *
     * @return specific metric
     */
    T getOrCreate();
}
