/*
 * Wraps the raw bytes of a trace path, serialized under Protostuff tag 1. The array is stored by
 * reference, and equality and hashing compare its contents rather than its identity. It reports
 * itself as TRACE_PATH.
 */
package com.jd.evlerix.profiler.common.snapshot;

import java.util.Arrays;

import evlerix.shade.io.protostuff.Tag;

public class TracePathSnapshot implements Snapshot {

    @Tag(1)
    private byte[] traces;

    public static final TracePathSnapshot create(byte[] traces) {
        return new TracePathSnapshot(traces);
    }

    public TracePathSnapshot() {}

    public TracePathSnapshot(byte[] traces) {
        this.traces = traces;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TracePathSnapshot)) return false;

        TracePathSnapshot that = (TracePathSnapshot) o;

        // Compares contents element by element; two null arrays count as equal.
        return Arrays.equals(traces, that.traces);

    }

    @Override
    public int hashCode() {
        // Content-based, so it matches equals; changing the array after use as a key changes the
        // hash.
        return Arrays.hashCode(traces);
    }

    public void setTraces(byte[] traces) {
        this.traces = traces;
    }

    public byte[] getTraces() {
        return traces;
    }

    @Override
    public SnapshotDataType getDataType() {
        return SnapshotDataType.TRACE_PATH;
    }
}
