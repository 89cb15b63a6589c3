/*
 * Contract shared by all metrics: type codes, key, tags, and creation of report suppliers bound to
 * an id holder and an interval.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.utils.IntIdHolder;

import java.util.List;

public interface Metric<M extends Metric<M, S>, S extends MetricReportSupplier<M>> {
    byte type();

    byte dataType();

    String key();

    List<Pair<String, String>> tags();

    void tags(Pair<String, String>... tags);

    S createReportSupplier(IntIdHolder idHolder, long intervalMillis);
}
