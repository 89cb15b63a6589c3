/*
 * Wraps a list of topology snapshots as a report entry with a data-type code and a caller-supplied
 * type byte, using @Tag numbers as protostuff field numbers. The two-argument constructor stamps
 * dataType with the OP_TOPOLOGY_EDGE code, while the empty constructor and setters allow filling
 * fields afterwards.
 */
package com.jd.evlerix.profiler.common.snapshot.entry;

import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.common.snapshot.TopologySnapshot;

import java.util.List;

import evlerix.shade.io.protostuff.Tag;

public class TopologySnapshotReportEntry implements SnapshotReportEntry<List<TopologySnapshot>> {

    @Tag(1)
    private List<TopologySnapshot> data;

    /**
     * Set from OP_TOPOLOGY_EDGE by the two-argument constructor, but setDataType can overwrite it
     * with any value.
     */
    @Tag(2)
    private byte dataType;

    /**
     * 1 for a single wrapped snapshot and 2 for a wrapped list when built through
     * SnapshotReportEntryFactory.
     */
    @Tag(3)
    private byte type;


    public static TopologySnapshotReportEntry create(List<TopologySnapshot> data, byte type) {
        return new TopologySnapshotReportEntry(data, type);
    }

    /**
     * Leaves data null and both bytes at 0 until the setters fill them.
     */
    public TopologySnapshotReportEntry() {
    }

    public TopologySnapshotReportEntry(List<TopologySnapshot> data, byte type) {
        this.data = data;
        this.type = type;
        this.dataType = SnapshotDataType.OP_TOPOLOGY_EDGE.type();
    }

    public void setData(List<TopologySnapshot> data) {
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
    public List<TopologySnapshot> getData() {
        return data;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TopologySnapshotReportEntry{");
        sb.append("data=").append(data);
        sb.append(", dataType=").append(dataType);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
