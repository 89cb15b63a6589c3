/*
 * Caches tag plans, each defined by an ordered list of tag key names. create hands back the cached
 * plan for an equal key list when one exists, and allPlans copies the cache. getFeature checks
 * that the number of values matches the number of keys, then pairs each value with a key in a
 * SimpleMetricTagFeature.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleMetricTagPlan implements MetricTagPlan<String> {

    /**
     * A static cache shared by every caller, keyed by the tag key list, so key order matters:
     * (a,b) and (b,a) give different plans.
     */
    private static final ComputingMap<List<String>, SimpleMetricTagPlan> PLAN_MAP = new SmartMap<List<String>, SimpleMetricTagPlan>();
    private static final ComputingMap.ValueFactory<List<String>, SimpleMetricTagPlan> PLAN_FACTORY = new ComputingMap.ValueFactory<List<String>, SimpleMetricTagPlan>() {
        @Override
        public SimpleMetricTagPlan create(List<String> key) {
            return new SimpleMetricTagPlan(key);
        }
    };

    public static SimpleMetricTagPlan create(String... tagKeys) {
        // Arrays.asList wraps the varargs array without copying it.
        return PLAN_MAP.createIfAbsent(Arrays.asList(tagKeys), PLAN_FACTORY);
    }

    public static List<SimpleMetricTagPlan> allPlans() {
        return new ArrayList<SimpleMetricTagPlan>(PLAN_MAP.values());
    }

    private final List<String> tagKeys;

    /**
     * Computed once from the key list, since the keys never change after construction.
     */
    private final int hashCode;

    private SimpleMetricTagPlan(List<String> tagKeys) {
        this.tagKeys = tagKeys;
        this.hashCode = tagKeys.hashCode();
    }

    @Override
    public MetricTagFeature getFeature(String... tagValues) {
        // For example, a plan with keys [host,dc] accepts exactly two values; one or three throw
        // IllegalArgumentException.
        if (tagValues.length != this.tagKeys.size()) {
            throw new IllegalArgumentException("invalid tag value count. expected=" + this.tagKeys.size() + " actual=" + tagValues.length);
        }
        return new SimpleMetricTagFeature(this, tagValues);
    }

    @Override
    public List<String> getTagKeys() {
        return this.tagKeys;
    }

    public int size() {
        return tagKeys.size();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "SimpleMetricTagPlan{" + "tagKeys=" + tagKeys + '}';
    }
}
