package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

/**
 * Metric entry holding one long value. Its data type is always MetricDataType.LONG.
 */
public class LongMetricReportEntry implements MetricReportEntry {

    private int id;
    private byte type;
    private List<Pair<String, String>> tags;
    private int intervalSec;
    private long value;

    public LongMetricReportEntry() {
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public byte getDataType() {
        return MetricDataType.LONG;
    }

    @Override
    public List<Pair<String, String>> getTags() {
        return tags;
    }

    @Override
    public void setTags(List<Pair<String, String>> tags) {
        this.tags = tags;
    }

    @Override
    public int getIntervalSec() {
        return intervalSec;
    }

    @Override
    public void setIntervalSec(int intervalSec) {
        this.intervalSec = intervalSec;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
