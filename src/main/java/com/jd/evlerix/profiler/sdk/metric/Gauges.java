/*
 * Metric whose current numeric value is pulled through getValue.
 */
package com.jd.evlerix.profiler.sdk.metric;

/**
 * 自定义值，在一个指标值间隔周期有效
 * 高频率调用会造成调用方在惊群电商大促场景爆炸式获取指标值
 */
public interface Gauges<T extends Number> extends Metric {
    T getValue();
}
