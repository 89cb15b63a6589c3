/*
 * Pairs one metric value with the tags it was recorded under.
 */
package com.jd.evlerix.profiler.common.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

public interface TaggedReportValue<T> {
    List<Pair<String, String>> getTags();

    T getValue();
}
