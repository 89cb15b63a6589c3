/*
 * Byte codes for the two snapshot kinds: incremental (1) and full (2).
 */
package com.jd.evlerix.profiler.common.snapshot;

public class SnapshotType {

    /**
     * 增量快照
     */
    public static final byte INCREMENTAL_SNAPSHOT = 1;
    /**
     * 全量快照
     */
    public static final byte FULL_SNAPSHOT = 2;
}
