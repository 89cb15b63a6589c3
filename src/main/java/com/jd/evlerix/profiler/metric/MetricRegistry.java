/*
 * Registry of metrics identified by a key plus tags. It covers registering a metric, which can
 * throw DuplicateMetricException, removing one, creating one if absent through a MetricFactory by
 * key or by id holder, looking up registered metrics, and adding or removing MetricTracker
 * callbacks.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.exception.DuplicateMetricException;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;
import com.jd.evlerix.profiler.utils.IntIdHolder;

@SingletonTribe
public interface MetricRegistry {
    boolean register(Metric metric) throws DuplicateMetricException;

    void remove(String key, Pair<String, String>... tags);

    <T extends Metric> T createIfAbsent(String key, MetricFactory<T> factory, Pair<String, String>... tags);

    <T extends Metric> T createIfAbsent(IntIdHolder idHolder, MetricFactory<T> factory, Pair<String, String>... tags);

    void addTracker(MetricTracker tracker);

    void removeTracker(MetricTracker tracker);

    boolean contains(RegisteredMetric metric);

    <T extends RegisteredMetric> T getMetric(String key, Pair<String, String>... tags);
}
