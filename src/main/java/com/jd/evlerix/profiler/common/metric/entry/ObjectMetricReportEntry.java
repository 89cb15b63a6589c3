package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

/**
 * Metric entry holding an object value, e.g. a histogram's bucket map. Unlike the primitive
 * entries, the data type is set by the producer; it stays 0 until setDataType is called.
 */
public class ObjectMetricReportEntry<T> implements MetricReportEntry {

    private int id;
    private byte type;
    private byte dataType;
    private List<Pair<String, String>> tags;
    private int intervalSec;
    private T value;

    public ObjectMetricReportEntry() {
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
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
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

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
