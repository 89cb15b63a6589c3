/*
 * Identifies one metric by its id and type byte, with Protostuff tags that fix the field numbers
 * at 1 and 2. Equality and hashing use both fields, so equal snapshots collapse as map or set
 * keys. It reports itself as METRIC_TYPE.
 */
package com.jd.evlerix.profiler.common.snapshot;

import evlerix.shade.io.protostuff.Tag;

public class MetricSnapshot implements Snapshot {

    /**
     * Tag numbers are the encoded field ids; renumbering them would misread bytes already written.
     */
    @Tag(1)
    private int metricId;

    @Tag(2)
    private byte metricType;

    public static MetricSnapshot create(int metricId, byte metricType) {
        return new MetricSnapshot(metricId, metricType);
    }

    /**
     * The no-argument constructor is needed because ProtostuffSerializer.deserialize creates the
     * object with newInstance before filling its fields.
     */
    public MetricSnapshot() {}

    public MetricSnapshot(int metricId, byte metricType) {
        this.metricId = metricId;
        this.metricType = metricType;
    }

    public int getMetricId() {
        return metricId;
    }

    public byte getMetricType() {
        return metricType;
    }

    public void setMetricId(int metricId) {
        this.metricId = metricId;
    }

    public void setMetricType(byte metricType) {
        this.metricType = metricType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetricSnapshot)) return false;

        MetricSnapshot snapshot = (MetricSnapshot) o;

        if (metricId != snapshot.metricId) return false;
        return metricType == snapshot.metricType;

    }

    @Override
    public int hashCode() {
        int result = metricId;
        // For example, id 5 with type 2 hashes to 31 * 5 + 2 = 157.
        result = 31 * result + (int) metricType;
        return result;
    }

    @Override
    public SnapshotDataType getDataType() {
        return SnapshotDataType.METRIC_TYPE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MetricSnapshot{");
        sb.append("metricId=").append(metricId);
        sb.append(", metricType=").append(metricType);
        sb.append('}');
        return sb.toString();
    }
}
