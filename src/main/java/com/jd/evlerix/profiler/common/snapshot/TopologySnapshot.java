/*
 * Describes one topology edge from a local op id to the other side's app and op, along with a
 * component id and an edge type. The edge type is stored twice. The byte edgeTypeByte is
 * serialized under tag 4, while the enum edgeType is excluded from serialization and rebuilt from
 * the byte when needed. The setters keep the two in step. Equality and hashing cover both
 * other-side ids, the op id and the edge type but not componentId, so snapshots that differ only
 * in component count as equal.
 */
package com.jd.evlerix.profiler.common.snapshot;

import evlerix.shade.io.protostuff.Exclude;
import evlerix.shade.io.protostuff.Tag;

public class TopologySnapshot implements Snapshot {

    //指的是对端应用id
    @Tag(1)
    private int otherSideAppId;

    //指的是对端oid
    @Tag(2)
    private int otherSideOpId;

    //指的是本端oid
    @Tag(3)
    private int opId;

    @Tag(4)
    private byte edgeTypeByte;

    @Tag(5)
    private int componentId;

    /**
     * Excluded from encoding, so after deserialization this is null until getEdgeType or a setter
     * fills it.
     */
    @Exclude
    private TopologyEdgeType edgeType;

    public static TopologySnapshot create(int otherSideAppId, int otherSideOpId, int opId, int componentId, TopologyEdgeType topologyEdgeType) {
        return new TopologySnapshot(otherSideAppId, otherSideOpId, opId, componentId, topologyEdgeType);
    }

    /**
     * Used when deserializing: edgeType starts null and edgeTypeByte starts 0 until fields are
     * set.
     */
    public TopologySnapshot() {}

    public TopologySnapshot(int otherSideAppId, int otherSideOpId, int opId, int componentId, TopologyEdgeType edgeType) {
        this.otherSideAppId = otherSideAppId;
        this.otherSideOpId = otherSideOpId;
        this.opId = opId;
        this.edgeType = edgeType;
        this.componentId = componentId;
        // edgeType must be non-null here, because its byte is read at once.
        this.edgeTypeByte = this.edgeType.type();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TopologySnapshot)) return false;

        TopologySnapshot that = (TopologySnapshot) o;

        if (this.otherSideAppId != that.otherSideAppId) return false;
        if (this.otherSideOpId != that.otherSideOpId) return false;
        if (this.opId != that.opId) return false;
        // Going through getEdgeType lets an object restored with only the byte compare correctly
        // against one built from the enum.
        return this.getEdgeType() == that.getEdgeType();
    }

    @Override
    public int hashCode() {
        int result = this.otherSideAppId;
        result = 31 * result + this.otherSideOpId;
        result = 31 * result + this.opId;
        // Hashing on the enum's code keeps the hash consistent with equals, which compares enum
        // values.
        result = 31 * result + getEdgeType().type();
        return result;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public int getOtherSideAppId() {
        return otherSideAppId;
    }

    public int getOtherSideOpId() {
        return otherSideOpId;
    }

    public int getOpId() {
        return opId;
    }

    public void setOtherSideAppId(int otherSideAppId) {
        this.otherSideAppId = otherSideAppId;
    }

    public void setOtherSideOpId(int otherSideOpId) {
        this.otherSideOpId = otherSideOpId;
    }

    public void setOpId(int opId) {
        this.opId = opId;
    }

    public byte getEdgeTypeByte() {
        return edgeTypeByte;
    }

    public void setEdgeTypeByte(byte edgeTypeByte) {
        this.edgeTypeByte = edgeTypeByte;
        // An unrecognized byte is kept as it is in edgeTypeByte, while the enum becomes UNKNOWN.
        this.edgeType = TopologyEdgeType.match(this.edgeTypeByte);
    }

    public void setEdgeType(TopologyEdgeType edgeType) {
        this.edgeType = edgeType;
        // A null edgeType fails here.
        this.edgeTypeByte = this.edgeType.type();
    }

    @Override
    public SnapshotDataType getDataType() {
        return SnapshotDataType.OP_TOPOLOGY_EDGE;
    }

    public TopologyEdgeType getEdgeType() {
        // Fills the enum lazily and caches it. For example, a restored byte of 4 becomes OUT_BOUND
        // on the first call.
        return this.edgeType == null ? (this.edgeType = TopologyEdgeType.match(this.edgeTypeByte)) : this.edgeType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TopologySnapshot{");
        sb.append("otherSideAppId=").append(otherSideAppId);
        sb.append(", otherSideOpId=").append(otherSideOpId);
        sb.append(", opId=").append(opId);
        sb.append(", edgeTypeByte=").append(edgeTypeByte);
        sb.append(", componentId=").append(componentId);
        // This prints the field directly, so it shows null if getEdgeType has not yet been called
        // on a deserialized object.
        sb.append(", edgeType=").append(edgeType);
        sb.append('}');
        return sb.toString();
    }
}
