/*
 * Byte codes for snapshot data kinds; match turns a code back into its constant through a map
 * built once when the class loads.
 */
package com.jd.evlerix.profiler.common.snapshot;

import java.util.HashMap;
import java.util.Map;

public enum SnapshotDataType {

    METRIC_TYPE((byte) 1),
    OP_TOPOLOGY_EDGE((byte) 2),
    TRACE_PATH((byte) 3),

    UNKNOWN((byte) 0);

    private byte type;

    private static final Map<Byte, SnapshotDataType> MATCH_MAP;

    static {
        MATCH_MAP = new HashMap<Byte, SnapshotDataType>();

        for (SnapshotDataType snapshotDataType : SnapshotDataType.values()) {
            // UNKNOWN is left out of the map, yet code 0 still resolves to it: every code not in
            // the map falls back to UNKNOWN.
            if (snapshotDataType != UNKNOWN) {
                MATCH_MAP.put(snapshotDataType.type(), snapshotDataType);
            }
        }
    }

    SnapshotDataType(byte type) {
        this.type = type;
    }

    public byte type() {
        return this.type;
    }

    /**
     * Never returns null; an unrecognized byte yields UNKNOWN.
     */
    public static SnapshotDataType match(byte type) {
        SnapshotDataType snapshotDataType = MATCH_MAP.get(type);
        return snapshotDataType == null ? UNKNOWN : snapshotDataType;
    }
}
