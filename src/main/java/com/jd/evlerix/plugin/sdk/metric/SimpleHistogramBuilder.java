/*
 * Builds a histogram MetricPlan over a shared TaggedHistogram. Tag keys are optional, and null
 * means no tags. Each distinct tag feature gets a SimpleHistogram bound to that feature's sink.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.SimpleMetricTagPlan;
import com.jd.evlerix.profiler.metric.TaggedHistogram;
import com.jd.evlerix.profiler.sdk.metric.Histogram;
import com.jd.evlerix.profiler.sdk.metric.MetricPlan;
import com.jd.evlerix.profiler.sdk.metric.MetricPlanBuilder;

public class SimpleHistogramBuilder implements MetricPlanBuilder.HistogramBuilder {
    private TaggedHistogram histogram;
    private String[] tagKeys;

    public SimpleHistogramBuilder(TaggedHistogram histogram) {
        this.histogram = histogram;
    }

    @Override
    public MetricPlanBuilder<Histogram> tagKeys(String... tagKeys) {
        this.tagKeys = tagKeys;
        return this;
    }

    @Override
    public MetricPlan<Histogram> build() {
        // Null tag keys become an empty array, giving a single untagged feature.
        if (tagKeys == null) {
            tagKeys = new String[0];
        }

        return new SimpleMetricPlan<Histogram>(SimpleMetricTagPlan.create(tagKeys), new SimpleMetricPlan.MetricFactory<Histogram>() {

            @Override
            public Histogram create(MetricTagFeature feature) {
                // A new SimpleHistogram wraps the feature's sink; the plan caches it, so each
                // feature maps to one instance.
                return new SimpleHistogram(histogram.getSink(feature));
            }

            @Override
            public Histogram noop() {
                return Histogram.NOOP;
            }
        });
    }
}
