/*
 * Holds one fixed key and value pair of a metric tag; neither is checked, so either may be null.
 */
package com.jd.evlerix.profiler.sdk.metric;

/**
 * 指标Tag，由key和value组成
 */
public class MetricTag {
    private final String key;
    private final String value;

    public MetricTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null key or value prints as "null".
        return key + "=" + value;
    }
}
