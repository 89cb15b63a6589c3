/*
 * Wraps a list of metric snapshots as a report entry carrying a data-type code and a
 * caller-supplied type byte; the @Tag numbers give each field its protostuff field number. The
 * two-argument constructor stamps dataType with the METRIC_TYPE code, while the no-argument
 * constructor and setters let fields be filled after construction.
 */
package com.jd.evlerix.profiler.common.snapshot.entry;

import com.jd.evlerix.profiler.common.snapshot.MetricSnapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;

import java.util.List;

import evlerix.shade.io.protostuff.Tag;

public class MetricTypeSnapshotReportEntry implements SnapshotReportEntry<List<MetricSnapshot>> {

    /**
     * Field numbers 1 to 3 are what protostuff writes in place of field names, so the writer and
     * reader of an entry must agree on them.
     */
    @Tag(1)
    private List<MetricSnapshot> data;

    @Tag(2)
    private byte dataType;

    /**
     * SnapshotReportEntryFactory passes 1 when it wraps a single snapshot and 2 when it wraps a
     * list.
     */
    @Tag(3)
    private byte type;


    public static MetricTypeSnapshotReportEntry create(List<MetricSnapshot> data, byte type) {
        return new MetricTypeSnapshotReportEntry(data, type);
    }

    /**
     * Leaves data null and both bytes at 0 until the setters fill them.
     */
    public MetricTypeSnapshotReportEntry() {
    }

    public MetricTypeSnapshotReportEntry(List<MetricSnapshot> data, byte type) {
        this.data = data;
        this.type = type;
        this.dataType = SnapshotDataType.METRIC_TYPE.type();
    }

    public void setData(List<MetricSnapshot> data) {
        this.data = data;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    @Override
    public byte type() {
        return type;
    }

    @Override
    public byte dataType() {
        return dataType;
    }

    @Override
    public List<MetricSnapshot> getData() {
        return data;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MetricTypeSnapshotReportEntry{");
        sb.append("data=").append(data);
        sb.append(", dataType=").append(dataType);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
