/*
 * Holds the fields that all metric entries share; subclasses add the value and its data type.
 * setTags stores the list it is given, not a copy, so later changes to that list show through
 * getTags.
 */
package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

/**
 * What every metric entry holds besides its value: id, type, tag pairs and interval in seconds.
 */
public abstract class AbstractMetricReportEntry implements MetricReportEntry {

    /**
     * id and type stay 0 until their setters are called.
     */
    private int id;
    private byte type;
    private List<Pair<String, String>> tags;
    /**
     * A count of seconds, 0 until set.
     */
    private int intervalSec;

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
}
