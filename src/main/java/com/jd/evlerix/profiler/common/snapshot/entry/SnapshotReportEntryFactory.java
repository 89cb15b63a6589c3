/*
 * Chooses the report entry class from the first snapshot's data type and wraps the snapshots in
 * it. A single snapshot becomes a one-element list with type 1, and a non-empty list is passed as
 * it is with type 2. Null or empty input yields NOOP.
 */
package com.jd.evlerix.profiler.common.snapshot.entry;

import com.jd.evlerix.profiler.common.snapshot.MetricSnapshot;
import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.TopologySnapshot;
import com.jd.evlerix.profiler.common.snapshot.TracePathSnapshot;

import java.util.Collections;
import java.util.List;

public class SnapshotReportEntryFactory {
    public static final SnapshotReportEntry create(Snapshot snapshot) {
        if (snapshot == null) {
            return SnapshotReportEntry.NOOP;
        }
        return create(Collections.singletonList(snapshot), (byte) 1);
    }

    public static final SnapshotReportEntry create(List<Snapshot> snapshots) {
        if (snapshots == null || snapshots.size() == 0) {
            return SnapshotReportEntry.NOOP;
        }
        return create(snapshots, (byte) 2);
    }

    private static final SnapshotReportEntry create(List<? extends Snapshot> snapshots, byte type) {
        // Only element 0 decides the entry class, and the list casts are unchecked, so the other
        // elements are not examined here.
        switch (snapshots.get(0).getDataType()) {
            case TRACE_PATH:
                return TracePathSnapshotReportEntry.create((List<TracePathSnapshot>) snapshots, type);
            case METRIC_TYPE:
                return MetricTypeSnapshotReportEntry.create((List<MetricSnapshot>) snapshots, type);
            case OP_TOPOLOGY_EDGE:
                return TopologySnapshotReportEntry.create((List<TopologySnapshot>) snapshots, type);
            // Any data type without its own entry class yields NOOP instead of an exception.
            default:
                return SnapshotReportEntry.NOOP;
        }
    }

}
