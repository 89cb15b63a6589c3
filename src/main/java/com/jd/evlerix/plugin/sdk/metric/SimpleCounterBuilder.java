/*
 * Builds a counter MetricPlan over a shared TaggedCounter. Callers optionally set tag keys and
 * then call build. The plan creates one SimpleCounter per distinct tag feature, each writing to
 * that feature's sink from the TaggedCounter.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.metric.MetricTagFeature;
import com.jd.evlerix.profiler.metric.SimpleMetricTagPlan;
import com.jd.evlerix.profiler.metric.TaggedCounter;
import com.jd.evlerix.profiler.sdk.metric.Counter;
import com.jd.evlerix.profiler.sdk.metric.MetricPlan;
import com.jd.evlerix.profiler.sdk.metric.MetricPlanBuilder;

public class SimpleCounterBuilder implements MetricPlanBuilder.CounterBuilder {

    private final TaggedCounter counter;

    /**
     * Stays null until tagKeys is called; build treats null as no tags.
     */
    private String[] tagKeys;

    public SimpleCounterBuilder(TaggedCounter counter) {
        this.counter = counter;
    }

    @Override
    public MetricPlanBuilder<Counter> tagKeys(String... tagKeys) {
        this.tagKeys = tagKeys;
        return this;
    }

    @Override
    public MetricPlan<Counter> build() {
        // With no tag keys, the tag plan is built from an empty array, giving a counter with no
        // tag dimensions.
        if (tagKeys == null) {
            tagKeys = new String[0];
        }

        return new SimpleMetricPlan<Counter>(SimpleMetricTagPlan.create(tagKeys), new SimpleMetricPlan.MetricFactory<Counter>() {

            @Override
            public Counter create(MetricTagFeature feature) {
                // Each feature gets its own sink from the same TaggedCounter, so counters with
                // different tag values aggregate separately under one metric name.
                return new SimpleCounter(counter.getSink(feature));
            }

            @Override
            public Counter noop() {
                return Counter.NOOP;
            }
        });
    }
}
