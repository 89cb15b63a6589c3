/*
 * A registry of snapshots grouped by data type that tells trackers about additions and removals.
 * The SingletonTribe marker gives it a single implementation at a time.
 */
package com.jd.evlerix.profiler.snapshot;

import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;

import java.util.List;

@SingletonTribe
public interface SnapshotRegistry {

    Snapshot register(Snapshot snapshot);

    void remove(Snapshot snapshot);

    void addTracker(SnapshotTracker tracker);

    void removeTracker(SnapshotTracker tracker);

    List<Snapshot> getSnapshots(SnapshotDataType type);

    List<Snapshot> getSnapshotsAndClear(SnapshotDataType type);

}
