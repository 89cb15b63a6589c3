/*
 * Common shape of a report entry: a type byte, a data-type code and a payload of type T.
 */
package com.jd.evlerix.profiler.common.snapshot.entry;

import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;

public interface SnapshotReportEntry<T> {
    /**
     * Placeholder entry with type 0, the UNKNOWN data-type code and Snapshot.NOOP as payload.
     */
    SnapshotReportEntry NOOP = new SnapshotReportEntry<Snapshot>() {

        @Override
        public byte type() {
            return 0;
        }

        @Override
        public byte dataType() {
            return SnapshotDataType.UNKNOWN.type();
        }

        @Override
        public Snapshot getData() {
            return Snapshot.NOOP;
        }
    };

    byte type();

    byte dataType();

    T getData();
}
