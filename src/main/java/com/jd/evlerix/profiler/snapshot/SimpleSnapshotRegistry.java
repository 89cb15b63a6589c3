/*
 * Stores distinct snapshots in one concurrent set per data type and passes each change on to the
 * registered SnapshotTrackers. doInitialize builds the sets and the tracker list, then subscribes
 * to the MetricRegistry. From then on, each added metric becomes a metric snapshot and each
 * removed one is dropped. Metrics that have no id yet are retried through a delayed task. Writes
 * are guarded by the instance lock, and doShutdown nulls both fields, after which register and
 * remove do nothing.
 */
package com.jd.evlerix.profiler.snapshot;

import com.jd.evlerix.profiler.common.snapshot.MetricSnapshot;
import com.jd.evlerix.profiler.common.snapshot.Snapshot;
import com.jd.evlerix.profiler.common.snapshot.SnapshotDataType;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.metric.MetricTracker;
import com.jd.evlerix.profiler.metric.RegisteredMetric;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.ScheduledService;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.utils.DelayedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import evlerix.shade.com.google.common.collect.Sets;

public class SimpleSnapshotRegistry extends AbstractActivityService implements SnapshotRegistry {

    /**
     * Indexed by SnapshotDataType.type() and sized to the largest type value plus one. Only
     * indices that belong to a defined type get a set.
     */
    private Set<Snapshot>[] cache;
    private List<SnapshotTracker> trackers;

    @Override
    public Snapshot register(Snapshot snapshot) {
        // This unlocked pre-check skips taking the lock for snapshots that are already cached. add
        // repeats the test under the lock because another thread may have added an equal snapshot
        // in between.
        if(cache != null && !cache[snapshot.getDataType().type()].contains(snapshot)){
            return add(snapshot);
        }
        // Null means the snapshot was already present or the registry has been shut down.
        return null;
    }

    private synchronized Snapshot add(Snapshot snapshot) {
        if(cache != null && !cache[snapshot.getDataType().type()].contains(snapshot)){
            cache[snapshot.getDataType().type()].add(snapshot);
            // Trackers are notified while the lock is held, so they see changes in the same order
            // the cache receives them.
            for(SnapshotTracker tracker : trackers){
                tracker.process(SnapshotTracker.Action.ADD, snapshot.getDataType(), snapshot);
            }
            return snapshot;
        }else{
            return null;
        }
    }

    @Override
    public synchronized void remove(Snapshot snapshot){
        // Trackers hear REMOVE only if the set actually held the snapshot.
        if(cache != null && cache[snapshot.getDataType().type()].remove(snapshot)){
            for(SnapshotTracker tracker : trackers){
                tracker.process(SnapshotTracker.Action.REMOVE, snapshot.getDataType(), snapshot);
            }
        }
    }

    @Override
    public synchronized void addTracker(final SnapshotTracker tracker){
        // Replays every cached snapshot as ADD before the tracker joins the list. Holding the lock
        // keeps concurrent adds and removes out of the gap between the replay and the
        // registration, so the tracker sees each snapshot exactly once.
        for(SnapshotDataType type : SnapshotDataType.values()){
            for(Snapshot snapshot : cache[type.type()]){
                tracker.process(SnapshotTracker.Action.ADD, snapshot.getDataType(), snapshot);
            }
        }
        trackers.add(tracker);
    }

    @Override
    public synchronized void removeTracker(SnapshotTracker tracker) {
        trackers.remove(tracker);
    }

    @Override
    public List<Snapshot> getSnapshots(SnapshotDataType type) {
        // This copy is taken without the lock, so it can miss changes made while the copy is being
        // made.
        return new ArrayList<>(cache[type.type()]);
    }

    @Override
    public synchronized List<Snapshot> getSnapshotsAndClear(SnapshotDataType type) {
        List<Snapshot> snapshots = new ArrayList<>(cache[type.type()]);
        // Copying and clearing under one lock means a concurrent add cannot slip between the two
        // steps and be lost. Trackers then get a single REMOVE_ALL with a null snapshot instead of
        // one REMOVE per item.
        cache[type.type()].clear();
        for(SnapshotTracker tracker : trackers){
            tracker.process(SnapshotTracker.Action.REMOVE_ALL, type, null);
        }
        return snapshots;
    }

    @Override
    protected boolean doInitialize(final ProfilerContext profilerContext) {

        // For example, if the type values were 0, 1 and 3, maxIndex becomes 3 and the array gets 4
        // slots.
        int maxIndex = 0;
        for(SnapshotDataType snapshotDataType : SnapshotDataType.values()){
            maxIndex = Math.max(maxIndex,snapshotDataType.type());
        }

        cache = new Set[maxIndex + 1];
        for(SnapshotDataType snapshotDataType : SnapshotDataType.values()) {
            cache[snapshotDataType.type()] = Sets.newConcurrentHashSet();
        }
        trackers = new ArrayList<SnapshotTracker>(2);

        MetricRegistry metricRegistry = profilerContext.getService(MetricRegistry.class);
        // The callback calls register, which needs cache and trackers, so both must exist before
        // the subscription.
        metricRegistry.addTracker(new MetricTracker() {
            @Override
            public void process(Action action, final RegisteredMetric metric) {
                switch (action){
                    case ADD:
                        // An id above zero counts as assigned; anything else defers the
                        // registration.
                        if(metric.id() > 0) {
                            register(MetricSnapshot.create(metric.id(), metric.metric().type()));
                        }else{
                            // metric id not assigned yet; retry registration later
                            profilerContext.getService(ScheduledService.class).addDelayedTask(new DelayedTask.AbstractDelayedTask(TimeUnit.MINUTES.toMillis(1)) {
                                @Override
                                public boolean process() {
                                    // Checks the id again when the task runs, after the one-minute
                                    // delay passed to the task constructor. True reports that the
                                    // snapshot was registered.
                                    if(metric.id() > 0){
                                        register(MetricSnapshot.create(metric.id(), metric.metric().type()));
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                            });
                        }
                        break;
                    case REMOVE:
                        // Builds a fresh snapshot from the same id and type, so the set finds the
                        // stored one by equals rather than by identity.
                        remove(MetricSnapshot.create(metric.id(), metric.metric().type()));
                        break;
                }
            }
        });
        return true;
    }

    @Override
    protected synchronized void doShutdown() {
        // Once cache is null, the guards in register, add and remove make those calls do nothing.
        cache = null;
        trackers = null;
    }

    @Override
    public int activeOrder() {
        return -100;
    }

}
