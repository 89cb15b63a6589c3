/*
 * Pairs a tag list with one value, both fixed at construction. The list is kept as given, not
 * copied, so later changes to it by the caller show through getTags.
 */
package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.TaggedReportValue;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

/**
 * Immutable tagged value, as built when decoding tagged metric entries.
 */
public class SimpleTaggedReportValue<T> implements TaggedReportValue<T> {

    private final List<Pair<String, String>> tags;
    private final T value;

    /**
     * Null tags or a null value are stored as they are.
     */
    public SimpleTaggedReportValue(List<Pair<String, String>> tags, T value) {
        this.tags = tags;
        this.value = value;
    }

    @Override
    public List<Pair<String, String>> getTags() {
        return tags;
    }

    @Override
    public T getValue() {
        return value;
    }
}
