/*
 * Wraps a list of trace-path snapshots as a report entry with a data-type code and a type byte,
 * using @Tag numbers as protostuff field numbers. Its filling constructor is private, so outside
 * code builds a populated entry only through create, which stamps dataType with the TRACE_PATH
 * code.
 */
package com.jd.evlerix.profiler.common.snapshot.entry;

import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.common.snapshot.TracePathSnapshot;

import java.util.List;

import evlerix.shade.io.protostuff.Tag;

public class TracePathSnapshotReportEntry implements SnapshotReportEntry<List<TracePathSnapshot>> {

    @Tag(1)
    private List<TracePathSnapshot> data;

    @Tag(2)
    private byte dataType;

    /**
     * The factory stores 1 here for a single snapshot and 2 for a list.
     */
    @Tag(3)
    private byte type;


    public static TracePathSnapshotReportEntry create(List<TracePathSnapshot> data, byte type) {
        return new TracePathSnapshotReportEntry(data, type);
    }

    /**
     * Leaves data null and both bytes at 0 until the setters fill them.
     */
    public TracePathSnapshotReportEntry() {
    }

    /**
     * Private, unlike the matching constructors of the other entry classes, so callers must go
     * through create.
     */
    private TracePathSnapshotReportEntry(List<TracePathSnapshot> data, byte type) {
        this.data = data;
        this.type = type;
        this.dataType = SnapshotDataType.TRACE_PATH.type();
    }

    public void setData(List<TracePathSnapshot> data) {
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
    public List<TracePathSnapshot> getData() {
        return data;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TracePathSnapshotReportEntry{");
        sb.append("data=").append(data);
        sb.append(", dataType=").append(dataType);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
