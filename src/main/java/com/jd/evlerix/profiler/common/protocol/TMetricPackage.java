/*
 * Holds one batch of metric report entries together with a data type byte and an int time, with
 * chained setters for entries and time. equals and hashCode both combine all three fields.
 */
package com.jd.evlerix.profiler.common.protocol;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;

import java.util.List;

public class TMetricPackage {
    private byte dataType;
    private List<MetricReportEntry> entries;
    private int time;

    public TMetricPackage() {
    }

    public TMetricPackage(byte dataType, List<MetricReportEntry> entries, int time) {
        this.dataType = dataType;
        this.entries = entries;
        this.time = time;
    }

    public List<MetricReportEntry> getEntries() {
        return entries;
    }

    public TMetricPackage setEntries(List<MetricReportEntry> entries) {
        this.entries = entries;
        return this;
    }

    public int getTime() {
        return time;
    }

    public TMetricPackage setTime(int time) {
        this.time = time;
        return this;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TMetricPackage that = (TMetricPackage) o;

        if (dataType != that.dataType) return false;
        if(time != that.time) return false;
        // entries is dereferenced directly, so it must be set before equals is called on this
        // object. The list comparison is element by element, in order.
        return entries.equals(that.entries);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares with a multiplier of 31, so equal
        // packages hash alike. entries must be non-null here as well.
        int result = (int) dataType;
        result = 31 * result + entries.hashCode();
        result = 31 * result + time;
        return result;
    }

    @Override
    public String toString() {
        return "TMetricPackage{" +
                "dataType=" + dataType +
                ", entries=" + entries +
                ", time=" + time +
                '}';
    }
}
