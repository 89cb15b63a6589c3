/*
 * Binds one tag plan to one ordered row of values, lazily turning them into key/value pairs sorted
 * by key; equality and hashing use the plan and the values in plan order.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SimpleMetricTagFeature implements MetricTagFeature {

    private final SimpleMetricTagPlan tagPlan;
    private final List<String> tagValues;

    private List<Pair<String, String>> tags;

    public SimpleMetricTagFeature(SimpleMetricTagPlan tagPlan, String[] tagValues) {
        this.tagPlan = tagPlan;
        // Arrays.asList wraps the caller's array without copying it, so it keeps the plan's order
        // for equals and hashCode.
        this.tagValues = Arrays.asList(tagValues);
    }

    @Override
    public List<Pair<String, String>> tags() {
        if (tags == null) {
            // Built once and cached; for example keys [b,a] with values [1,2] give [(a,2),(b,1)]
            // after sorting, which matches the form TagUtils.asSortedList produces.
            this.tags = new ArrayList<Pair<String, String>>(tagPlan.size());

            int i = 0;
            for (String tagKey : tagPlan.getTagKeys()) {
                tags.add(new Pair<String, String>(tagKey, tagValues.get(i++)));
            }

            Collections.sort(this.tags, TagUtils.TAGS_COMPARATOR);
        }

        return tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SimpleMetricTagFeature that = (SimpleMetricTagFeature) o;

        // SimpleMetricTagPlan does not override equals, so plans compare by identity here.
        if (!tagPlan.equals(that.tagPlan)) {
            return false;
        }
        return tagValues.equals(that.tagValues);

    }

    @Override
    public int hashCode() {
        int result = tagPlan.hashCode();
        result = 31 * result + tagValues.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SimpleMetricTagFeature{" + "tagPlan=" + tagPlan + ", tagValues=" + tagValues + '}';
    }
}
