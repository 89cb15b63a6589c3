/*
 * Keeps the profiler's metrics in groups, one group per id holder that IdGenerateService returns
 * for a metric key. Each group holds at most one untagged metric, plus one metric for each
 * distinct tag list. Metrics enter either through register, which throws on a duplicate, or
 * through createIfAbsent, which builds them on first use with a MetricFactory. Trackers get ADD
 * when a metric enters and REMOVE when one is removed; a newly added tracker is first replayed
 * every existing metric. All group and tracker state is touched under registerLock, and
 * doInitialize must run before any call that resolves a key.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.exception.DuplicateMetricException;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.IdGenerateService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.IntIdHolder;
import com.jd.evlerix.profiler.utils.ObjectUtils;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleMetricRegistry extends AbstractActivityService implements MetricRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleMetricRegistry.class);

    /**
     * One group per id holder, created lazily through metricGroupFactory; this class reads and
     * changes it only while holding registerLock.
     */
    private final ComputingMap<IntIdHolder, MetricGroup> metricGroupMap = new SmartMap<IntIdHolder, MetricGroup>();

    private final ComputingMap.ValueFactory<IntIdHolder, MetricGroup> metricGroupFactory = new ComputingMap.ValueFactory<IntIdHolder, MetricGroup>() {
        @Override
        public MetricGroup create(IntIdHolder key) {
            return new MetricGroup(key);
        }
    };

    /**
     * A plain ArrayList, so every iteration and change goes through registerLock.
     */
    private final List<MetricTracker> trackers = new ArrayList<MetricTracker>();
    private final Object registerLock = new Object();

    private IdGenerateService idGenerateService;

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        // Until this runs, idGenerateService is null and getMetricId would throw.
        idGenerateService = profilerContext.getService(IdGenerateService.class);
        return true;
    }

    @Override
    protected void doShutdown() {
    }

    private IntIdHolder getMetricId(String key) {
        return idGenerateService.operationId(key);
    }

    @Override
    public boolean register(Metric metric) throws DuplicateMetricException {
        // The id lookup happens outside the lock; group creation and registration happen inside
        // it, so two racing registrations with the same key and tags share one group and the
        // second throws DuplicateMetricException.
        IntIdHolder metricIdHolder = getMetricId(metric.key());
        synchronized (registerLock) {
            MetricGroup metricGroup = metricGroupMap.createIfAbsent(metricIdHolder, metricGroupFactory);
            metricGroup.register(metric);
        }
        return true;
    }

    @Override
    public void remove(String key, Pair<String, String>... tags) {
        // A null key is ignored without any event.
        if (key == null) {
            return;
        }

        IntIdHolder metricIdHolder = getMetricId(key);
        synchronized (registerLock) {
            final MetricGroup metricGroup = metricGroupMap.get(metricIdHolder);
            if (metricGroup != null) {
                // Trackers hear REMOVE only when a metric was really removed, and still under the
                // lock, so events arrive in the same order as registry changes.
                RegisteredMetric removedMetric = metricGroup.remove(tags);
                if (removedMetric != null) {
                    for (MetricTracker tracker : trackers) {
                        fireMetricTracker(removedMetric, MetricTracker.Action.REMOVE, tracker);
                    }
                }
            }
        }
    }

    @Override
    public <T extends Metric> T createIfAbsent(String key, MetricFactory<T> factory, Pair<String, String>... tags) {
        return createIfAbsent(getMetricId(key), factory, tags);
    }

    @Override
    public <T extends Metric> T createIfAbsent(IntIdHolder metricIdHolder, MetricFactory<T> factory, Pair<String, String>... tags) {
        synchronized (registerLock) {
            MetricGroup metricGroup = metricGroupMap.createIfAbsent(metricIdHolder, metricGroupFactory);
            //indeed T is Metric
            return (T) metricGroup.createIfAbsent(factory, tags);
        }
    }

    @Override
    public void addTracker(MetricTracker tracker) {
        synchronized (registerLock) {
            // Replaying before adding, all under the lock, means the new tracker sees each
            // existing metric exactly once and cannot miss or double-count a concurrent
            // registration.
            for (MetricGroup metricGroup : metricGroupMap.values()) {
                for (RegisteredMetric registerMetric : metricGroup) {
                    fireMetricTracker(registerMetric, MetricTracker.Action.ADD, tracker);
                }
            }

            trackers.add(tracker);
        }
    }

    @Override
    public synchronized void removeTracker(MetricTracker tracker) {
        synchronized (registerLock) {
            trackers.remove(tracker);
        }
    }

    @Override
    public boolean contains(RegisteredMetric metric) {
        synchronized (registerLock) {
            // A linear scan over every group, using each group's contains.
            for (MetricGroup metricGroup : metricGroupMap.values()) {
                if (metricGroup.contains(metric)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public <T extends RegisteredMetric> T getMetric(String key, Pair<String, String>... tags) {
        synchronized (registerLock) {
            // Matches on the holder's name rather than calling IdGenerateService, so a lookup
            // never creates an id; the first group whose name equals key decides the result, which
            // is null if no group or tag list matches.
            for (Map.Entry<IntIdHolder, MetricGroup> groupEntry : metricGroupMap.entrySet()) {
                final String currentKey = groupEntry.getKey().getName();
                final MetricGroup metricGroup = groupEntry.getValue();
                if (ObjectUtils.equals(currentKey, key)) {
                    return (T) metricGroup.getMetric(tags);
                }
            }
            return null;
        }
    }

    /**
     * Called from MetricGroup while registerLock is already held; Java monitors are reentrant, so
     * this nested synchronized does not block.
     */
    private void fireMetricRegisteredEvent(RegisteredMetric registeredMetric) {
        synchronized (registerLock) {
            for (MetricTracker tracker : trackers) {
                fireMetricTracker(registeredMetric, MetricTracker.Action.ADD, tracker);
            }
        }
    }

    private void fireMetricTracker(RegisteredMetric registeredMetric, MetricTracker.Action action, MetricTracker tracker) {
        // A throwing tracker is logged and skipped, so the other trackers still run and the
        // registration or removal still completes.
        try {
            tracker.process(action, registeredMetric);
        } catch (Exception e) {
            LOGGER.warn("invoke metric tracker error. action={} metric={} tracker={}", action, registeredMetric, tracker, e);
        }
    }

    /**
     * An inner class, so it can call the registry's private fireMetricRegisteredEvent.
     */
    public class MetricGroup implements Iterable<RegisteredMetric> {

        private final IntIdHolder metricIdHolder;
        private RegisteredMetric noTagged;
        /**
         * The createIfAbsent, remove and getMetric paths key this map by TagUtils.asSortedList, so
         * tag order does not matter there; register uses metric.tags() as it is.
         */
        private final Map<List<Pair<String, String>>, RegisteredMetric> taggedMetrics = new ConcurrentHashMap<List<Pair<String, String>>, RegisteredMetric>();

        public MetricGroup(IntIdHolder metricIdHolder) {
            this.metricIdHolder = metricIdHolder;
        }

        <T extends Metric> T createIfAbsent(MetricFactory<T> factory, Pair<String, String>[] tags) {
            // For example, createIfAbsent(f) fills the noTagged slot, while createIfAbsent(f,
            // (host,a)) uses the map entry keyed [(host,a)].
            if (tags.length == 0) {
                return getNoTaggedMetric(metricIdHolder, factory, tags);
            } else {
                return getTaggedMetric(metricIdHolder, factory, tags);
            }
        }

        private <T extends Metric> T getTaggedMetric(IntIdHolder metricIdHolder, MetricFactory<T> factory, Pair<String, String>[] tagsArray) {
            // For example, tags (host,a),(dc,b) and (dc,b),(host,a) both become the key
            // [(dc,b),(host,a)], so they share one metric.
            List<Pair<String, String>> tags = TagUtils.asSortedList(tagsArray);

            RegisteredMetric registeredMetric = taggedMetrics.get(tags);
            if (registeredMetric != null) {
                return (T) registeredMetric.metric();
            }

            // If the factory fails, nothing is stored, so a later call tries again.
            registeredMetric = createMetric(metricIdHolder, factory, tagsArray);
            if (registeredMetric == null) {
                return null;
            }

            taggedMetrics.put(tags, registeredMetric);
            // The event fires after the put, so a tracker that calls contains on this metric
            // already finds it.
            fireMetricRegisteredEvent(registeredMetric);

            return (T) registeredMetric.metric();
        }

        private <T extends Metric> T getNoTaggedMetric(IntIdHolder metricIdHolder, MetricFactory<T> factory, Pair<String, String>[] tags) {
            if (noTagged == null) {
                noTagged = createMetric(metricIdHolder, factory, tags);
                if (noTagged == null) {
                    return null;
                }

                fireMetricRegisteredEvent(noTagged);
            }

            return (T) noTagged.metric();
        }

        private <T extends Metric> RegisteredMetric createMetric(IntIdHolder metricIdHolder, MetricFactory<T> factory, Pair<String, String>[] tags) {
            String metricName = metricIdHolder.getName();
            try {
                // Any exception, including one from metric.tags, is caught and turned into null;
                // the metric gets the tags in the caller's order, not sorted.
                T metric = factory.create(metricName);
                metric.tags(tags);
                return new SimpleRegisteredMetric(metricIdHolder, metric);
            } catch (Exception e) {
                SimpleMetricRegistry.LOGGER.warn("create Metric error. key={}", metricName, e);
                return null;
            }
        }

        /**
         * Builds a fresh list with the untagged metric first, then the tagged ones in map order;
         * iterator() walks this copy, so removals during iteration do not affect it.
         */
        public List<RegisteredMetric> metrics() {
            List<RegisteredMetric> metrics = null;
            if (noTagged != null) {
                metrics = new ArrayList<RegisteredMetric>(taggedMetrics.size() + 1);
                metrics.add(noTagged);
            } else {
                metrics = new ArrayList<RegisteredMetric>(taggedMetrics.size());
            }

            metrics.addAll(taggedMetrics.values());

            return metrics;
        }

        @Override
        public Iterator<RegisteredMetric> iterator() {
            return metrics().iterator();
        }

        public void register(Metric metric) throws DuplicateMetricException {
            List<Pair<String, String>> tags = metric.tags();
            // Each duplicate check throws before any state changes, so a rejected metric leaves
            // the group as it was.
            if (tags.isEmpty()) {
                if (noTagged != null) {
                    throw new DuplicateMetricException("metric already registered. id=" + metricIdHolder + " metric=" + metric);
                }

                noTagged = new SimpleRegisteredMetric(metricIdHolder, metric);
                fireMetricRegisteredEvent(noTagged);
            } else {
                RegisteredMetric registeredMetric = taggedMetrics.get(tags);
                if (registeredMetric != null) {
                    throw new DuplicateMetricException("metric already registered. id=" + metricIdHolder + " metric=" + metric);
                }

                registeredMetric = new SimpleRegisteredMetric(metricIdHolder, metric);
                taggedMetrics.put(tags, registeredMetric);
                fireMetricRegisteredEvent(registeredMetric);
            }
        }

        public boolean contains(RegisteredMetric metric) {
            // Checks the untagged slot first, then does a linear scan of the tagged values by
            // equality.
            if (ObjectUtils.equals(metric, noTagged)) {
                return true;
            }

            return taggedMetrics.values().contains(metric);
        }

        public RegisteredMetric remove(Pair<String, String>[] tags) {
            // Empty tags clear the untagged slot; either branch returns the removed metric, or
            // null if there was none.
            if (tags.length == 0) {
                if (noTagged != null) {
                    final RegisteredMetric removedMetric = this.noTagged;
                    this.noTagged = null;
                    return removedMetric;
                }
                return null;
            }
            return taggedMetrics.remove(TagUtils.asSortedList(tags));
        }

        public RegisteredMetric getMetric(Pair<String, String>[] tagsArray) {
            if (tagsArray.length == 0) {
                return noTagged;
            }
            final List<Pair<String, String>> tags = TagUtils.asSortedList(tagsArray);
            return taggedMetrics.get(tags);
        }
    }
}
