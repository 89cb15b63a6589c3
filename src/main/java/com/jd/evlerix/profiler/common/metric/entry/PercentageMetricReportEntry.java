package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

/**
 * Metric entry holding a percentage as a float; only two decimals survive encoding. Its data
 * type is always MetricDataType.PERCENTAGE.
 */
public class PercentageMetricReportEntry implements MetricReportEntry {

    private int id;
    private byte type;
    private List<Pair<String, String>> tags;
    private int intervalSec;
    private float value;

    public PercentageMetricReportEntry() {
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
        return MetricDataType.PERCENTAGE;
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

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
