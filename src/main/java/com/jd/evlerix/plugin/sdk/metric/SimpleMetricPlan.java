/*
 * Maps tag values to metric instances. The tag plan turns a value array into a feature, and the
 * cache creates one metric per feature through the supplied factory. Values the tag plan rejects
 * with IllegalArgumentException yield the factory's no-op metric instead of an exception.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.MetricTagPlan;
import com.jd.evlerix.profiler.sdk.metric.Metric;
import com.jd.evlerix.profiler.sdk.metric.MetricPlan;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.SmartMap;

public class SimpleMetricPlan<T extends Metric> implements MetricPlan<T> {

    private static final String[] EMPTY_ARRAY = new String[0];

    private final MetricTagPlan<String> metricTagPlan;
    private final MetricFactory<T> metricFactory;

    /**
     * One metric per feature: repeated getOrCreate calls with equal tag values return the cached
     * instance.
     */
    private final ComputingMap<MetricTagFeature, T> cacheMap = new SmartMap<MetricTagFeature, T>();
    private final ComputingMap.ValueFactory<MetricTagFeature, T> valueFactory;

    public SimpleMetricPlan(MetricTagPlan<String> metricTagPlan, final MetricFactory<T> metricFactory) {
        this.metricTagPlan = metricTagPlan;
        this.metricFactory = metricFactory;
        this.valueFactory = new ComputingMap.ValueFactory<MetricTagFeature, T>() {

            @Override
            public T create(MetricTagFeature feature) {
                return metricFactory.create(feature);
            }
        };
    }

    @Override
    public T getOrCreate(String[] tagValues) {
        if (tagValues == null) {
            // Null is treated as no tag values, which is how getOrCreate() without arguments
            // resolves.
            tagValues = EMPTY_ARRAY;
        }

        try {
            return cacheMap.createIfAbsent(metricTagPlan.getFeature(tagValues), valueFactory);
        } catch (IllegalArgumentException e) {
            return metricFactory.noop();
        }
    }

    @Override
    public T getOrCreate() {
        return getOrCreate(null);
    }

    /**
     * Supplies the real metric for a feature and the fallback used when tag values are rejected.
     */
    public interface MetricFactory<T> {

        T create(MetricTagFeature feature);

        T noop();
    }
}
