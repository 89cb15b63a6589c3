/*
 * Common contract for a metric report entry: an id, a type and data type byte, string tag pairs,
 * and the reporting interval in seconds.
 */
package com.jd.evlerix.profiler.common.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

public interface MetricReportEntry {

    int getId();

    void setId(int id);

    byte getType();

    byte getDataType();

    void setType(byte type);

    List<Pair<String, String>> getTags();

    void setTags(List<Pair<String, String>> tags);

    int getIntervalSec();

    void setIntervalSec(int intervalSec);

}
