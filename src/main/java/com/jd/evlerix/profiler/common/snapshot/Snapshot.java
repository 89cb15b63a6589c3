/*
 * Each snapshot reports the kind of data it carries. NOOP is a placeholder that reports UNKNOWN.
 */
package com.jd.evlerix.profiler.common.snapshot;

public interface Snapshot {

    Snapshot NOOP = new Snapshot() {
        @Override
        public SnapshotDataType getDataType() {
            return SnapshotDataType.UNKNOWN;
        }
    };

    SnapshotDataType getDataType();
}
