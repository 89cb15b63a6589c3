/*
 * Creates a metric for a key; Counter, HeartBeat and Histogram expose one as FACTORY.
 */
package com.jd.evlerix.profiler.metric;

public interface MetricFactory<T extends Metric> {
    T create(String key);
}
