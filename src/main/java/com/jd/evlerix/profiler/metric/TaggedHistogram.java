/*
 * Records durations as millisecond histograms under tag features and fans each sample out to one
 * per-feature histogram in every registered report supplier. getSink returns the feature's sink,
 * which holds the recorders the registered suppliers made for that feature. Each push bumps one
 * bucket in all of them, keyed by whole milliseconds, or by -1 for an error. Each supplier keeps
 * its own recorder map capped by featureUpperLimit. When asked for report entries, a supplier
 * swaps out every recorder's bucket map and packs the maps into tagged entries. The histograms
 * list links sinks and suppliers as suppliers come and go.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.TaggedReportValue;
import com.jd.evlerix.profiler.common.metric.entry.TaggedMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.utils.CollectionUtils;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.IntIdHolder;
import com.jd.evlerix.profiler.utils.SmartMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * @Description 带tag的耗时统计
 */
public class TaggedHistogram implements MultiReportMetric<TaggedHistogram> {

    public static final int DEFAULT_FEATURE_UPPER_LIMIT = 300;

    /**
     * Registry of suppliers made by createReportSupplier. Changes happen only under its own
     * monitor, together with the matching updates to the sinks' recorder lists.
     */
    private final List<InnerTaggedHistogram> histograms = new ArrayList<InnerTaggedHistogram>();

    private final ComputingMap<MetricTagFeature, InnerSink> sinkMap = new SmartMap<MetricTagFeature, InnerSink>(histograms);

    /**
     * Collects the recorder each registered supplier gives for the feature. Suppliers returning
     * null are skipped, so samples pushed through the resulting sink never reach them.
     */
    private final ComputingMap.ValueFactory<MetricTagFeature, InnerSink> sinkFactory = new ComputingMap.ValueFactory<MetricTagFeature, InnerSink>() {
        @Override
        public InnerSink create(MetricTagFeature tagFeature) {
            List<HistogramRecorder> recorders = new ArrayList<HistogramRecorder>();
            for (InnerTaggedHistogram histogram : histograms) {
                HistogramRecorder recorder = histogram.get(tagFeature);
                if (recorder != null) {
                    recorders.add(recorder);
                }
            }
            return new InnerSink(tagFeature, recorders);
        }
    };
    private final String key;
    private List<Pair<String, String>> tags;

    /**
     * Feature admitted by each supplier's recorder factory even when the cap is reached. When
     * non-null, each supplier also builds a compensator that hands out its recorder.
     */
    private final MetricTagFeature defaultTagFeature;

    /**
     * Per-supplier cap on distinct features, read at recorder creation; zero or negative disables
     * the cap.
     */
    private int featureUpperLimit = DEFAULT_FEATURE_UPPER_LIMIT;

    public TaggedHistogram(String key, MetricTagFeature defaultTagFeature, Pair<String, String>... tags) {
        this.key = key;
        this.defaultTagFeature = defaultTagFeature;
        this.tags = TagUtils.asSortedList(tags);
    }

    /**
     * Obtained through sinkMap.createIfAbsent with sinkFactory, so its recorders come from the
     * suppliers registered at that moment. Later suppliers are attached by createReportSupplier.
     */
    public HistogramSink getSink(MetricTagFeature tagFeature) {
        return sinkMap.createIfAbsent(tagFeature, sinkFactory);
    }

    @Override
    public byte type() {
        return 1;
    }

    @Override
    public List<Pair<String, String>> tags() {
        return tags;
    }

    @Override
    public void tags(Pair<String, String>... tags) {
        this.tags = TagUtils.asSortedList(tags);
    }

    @Override
    public byte dataType() {
        return 26;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public MetricMultiReportSupplier<TaggedHistogram> createReportSupplier(IntIdHolder metricIdHolder, long intervalMillis) {
        // The fixed 16 becomes the initial capacity of each recorder's first bucket map. The
        // destroy override removes the supplier and detaches its recorders from every sink under
        // the registry lock.
        InnerTaggedHistogram innerTaggedHistogram = new InnerTaggedHistogram(metricIdHolder, intervalMillis, 16, this) {
            @Override
            public void destroy() {
                synchronized (histograms) {
                    histograms.remove(this);
                    for (InnerSink innerSink : sinkMap.values()) {
                        innerSink.removeRecorderByHistogram(this);
                    }
                }
            }
        };
        // Registering and attaching to existing sinks share one lock, so sinks created before this
        // supplier also feed it.
        synchronized (histograms) {
            histograms.add(innerTaggedHistogram);
            for (InnerSink innerSink : sinkMap.values()) {
                HistogramRecorder recorder = innerTaggedHistogram.get(innerSink.tagFeature);
                if (recorder != null) {
                    innerSink.addRecorder(recorder);
                }
            }
        }
        return innerTaggedHistogram;
    }

    public void setFeatureUpperLimit(int featureUpperLimit) {
        this.featureUpperLimit = featureUpperLimit;
    }

    @Override
    public String toString() {
        return "TaggedHistogram{" +
                "key='" + key + '\'' +
                ", tags=" + tags +
                ", featureUpperLimit=" + featureUpperLimit +
                '}';
    }

    /**
     * Fan-out handed to callers. The copy-on-write list lets pushes iterate without locking while
     * recorders are attached or detached.
     */
    private static class InnerSink implements HistogramSink {

        private final MetricTagFeature tagFeature;

        private final List<HistogramRecorder> recorders = new CopyOnWriteArrayList<HistogramRecorder>();

        private InnerSink(MetricTagFeature tagFeature, List<HistogramRecorder> recorders) {
            this.tagFeature = tagFeature;
            this.recorders.addAll(recorders);
        }

        @Override
        public void push(long duration, TimeUnit timeUnit, boolean hasError) {
            int durationMillis;
            // Errors all go to bucket -1 whatever their duration. Otherwise the duration is
            // truncated to whole milliseconds: push(1500, MICROSECONDS, false) converts to 1 and
            // bumps bucket 1, and push(999, MICROSECONDS, false) bumps bucket 0.
            if (hasError) {
                durationMillis = -1;
            } else {
                durationMillis = (int) timeUnit.toMillis(duration);
            }
            for (HistogramRecorder recorder : recorders) {
                recorder.update(durationMillis);
            }
        }

        public MetricTagFeature getTagFeature() {
            return tagFeature;
        }

        public void addRecorder(HistogramRecorder recorder) {
            this.recorders.add(recorder);
        }

        /**
         * Gathers every recorder owned by the given supplier, then removes them with one
         * removeAll, so the copy-on-write list is rewritten once.
         */
        public void removeRecorderByHistogram(InnerTaggedHistogram histogram) {
            List<HistogramRecorder> removeList = new ArrayList<HistogramRecorder>();
            for (HistogramRecorder recorder : recorders) {
                if (recorder.histogram.equals(histogram)) {
                    removeList.add(recorder);
                }
            }
            if (!removeList.isEmpty()) {
                recorders.removeAll(removeList);
            }
        }
    }

    /**
     * One feature's bucket counts for one supplier. Keys are milliseconds (or -1) and values are
     * hit counts, held in a map that getAndReset replaces wholesale.
     */
    private static class HistogramRecorder {

        private final MetricTagFeature tagFeature;

        private final InnerTaggedHistogram histogram;

        /**
         * Volatile so that updates taking the read lock see the map installed by the latest swap.
         */
        private volatile ConcurrentHashMap<Integer, AtomicInteger> meta;

        /**
         * Updates share the read side; the swap in getAndReset takes the write side.
         */
        private final ReentrantReadWriteLock swapLock = new ReentrantReadWriteLock();

        private HistogramRecorder(int size, MetricTagFeature tagFeature, InnerTaggedHistogram histogram) {
            this.tagFeature = tagFeature;
            // Only this first map gets the requested capacity; maps installed by getAndReset use
            // the default capacity.
            this.meta = new ConcurrentHashMap<Integer, AtomicInteger>(size);
            this.histogram = histogram;
        }

        private TaggedReportValue<Map<Integer, ? extends Number>> getReportValue() {
            return new ReportValue(tagFeature, getAndReset());
        }

        public void update(int duration) {
            // The read lock is shared, so concurrent updates do not block each other and only
            // exclude the swap.
            swapLock.readLock().lock();
            try {
                AtomicInteger record = meta.get(duration);
                // When a bucket is missing, a fresh counter is offered with putIfAbsent. If
                // another thread inserted first, its counter is read back and used. For example,
                // two threads both miss bucket 5; one put wins, the other reads the winner's
                // counter, and bucket 5 ends at 2 with no increment lost.
                if (record == null) {
                    record = new AtomicInteger(0);
                    if (meta.putIfAbsent(duration, record) != null) {
                        record = meta.get(duration);
                    }
                }

                record.incrementAndGet();
            } finally {
                swapLock.readLock().unlock();
            }
        }

        /**
         * The write lock waits out updates in progress, so no update touches the returned map
         * after it is handed out.
         */
        public Map<Integer, AtomicInteger> getAndReset() {
            swapLock.writeLock().lock();
            try {
                ConcurrentHashMap<Integer, AtomicInteger> result = this.meta;
                // An empty map is left in place and an immutable empty map is returned, so an idle
                // interval allocates nothing.
                if (result.isEmpty()) {
                    return Collections.emptyMap();
                }
                this.meta = new ConcurrentHashMap<Integer, AtomicInteger>();
                return result;
            } finally {
                swapLock.writeLock().unlock();
            }
        }

    }

    /**
     * Report supplier owning its recorders per feature and its own featureCount. As an inner
     * class, its factory reads the outer featureUpperLimit and defaultTagFeature.
     */
    private abstract class InnerTaggedHistogram extends AbstractMultiReportSupplier<TaggedHistogram> {

        private final IntIdHolder idHolder;

        private final int size;

        private final ComputingMap.ValueFactory<MetricTagFeature, HistogramRecorder> recorderFactory;

        private final ComputingMap.Compensator<MetricTagFeature, HistogramRecorder> defaultRecorderCompensator;

        private ComputingMap<MetricTagFeature, HistogramRecorder> recorderMap;

        private AtomicInteger featureCount = new AtomicInteger(0);

        private InnerTaggedHistogram(IntIdHolder idHolder, long intervalMillis, final int size, TaggedHistogram metric) {
            super(intervalMillis, metric);
            this.idHolder = idHolder;
            this.size = size;
            this.recorderFactory = new ComputingMap.ValueFactory<MetricTagFeature, HistogramRecorder>() {
                @Override
                public HistogramRecorder create(MetricTagFeature tagFeature) {
                    // With a positive limit, once featureCount reaches it, new features other than
                    // the default get null. With limit 300, the 301st distinct feature gets null,
                    // but the default feature still gets a recorder and the count rises to 301.
                    if (featureUpperLimit > 0) {
                        if (featureCount.get() >= featureUpperLimit
                                && !tagFeature.equals(defaultTagFeature)) {
                            return null;
                        } else {
                            featureCount.getAndIncrement();
                        }
                    }
                    return new HistogramRecorder(size, tagFeature, InnerTaggedHistogram.this);
                }
            };
            if (defaultTagFeature != null) {
                // Returns the default feature's recorder through the same factory, which admits it
                // past the cap.
                defaultRecorderCompensator = new ComputingMap.Compensator<MetricTagFeature, HistogramRecorder>(){
                    @Override
                    public HistogramRecorder compensate(MetricTagFeature key, ComputingMap<MetricTagFeature, HistogramRecorder> map) {
                        return map.createIfAbsent(defaultTagFeature, recorderFactory);
                    }
                };
            } else {
                defaultRecorderCompensator = null;
            }
            this.recorderMap = new SmartMap<MetricTagFeature, HistogramRecorder>();
        }

        public HistogramRecorder get(MetricTagFeature tagFeature) {
            return recorderMap.createIfAbsent(tagFeature, recorderFactory, defaultRecorderCompensator);
        }

        @Override
        public int metricId() {
            return idHolder.getId();
        }

        @Override
        protected Collection<MetricReportEntry> createReportEntry(int limit) {
            // With no recorders there is nothing to swap, and the id holder is not consulted.
            if (recorderMap.size() == 0) {
                return Collections.emptyList();
            }

            // Bucket maps are swapped out before the availability check, so when the id is
            // unavailable this interval's samples are cleared and not reported.
            List<TaggedReportValue<Map<Integer, ? extends Number>>> reportValues = getAndReset();
            if (!idHolder.isAvailable()) {
                return Collections.emptyList();
            }

            // Values are split by limit. Each part becomes one entry with the supplier's id, the
            // same codes that type() and dataType() return, the metric's current tags, and the
            // interval in seconds.
            CollectionUtils.SplitList<TaggedReportValue<Map<Integer, ? extends Number>>> splitList = CollectionUtils.splitList(reportValues, limit);
            ArrayList<MetricReportEntry> result = new ArrayList<MetricReportEntry>(splitList.size());
            for (List<TaggedReportValue<Map<Integer, ? extends Number>>> values : splitList) {
                TaggedMetricReportEntry<Map<Integer, ? extends Number>> reportEntry = new TaggedMetricReportEntry<Map<Integer, ? extends Number>>();
                reportEntry.setId(idHolder.getId());
                reportEntry.setType((byte) 1);
                reportEntry.setDataType((byte) 26);
                reportEntry.setValue(values);
                reportEntry.setTags(TaggedHistogram.this.tags());
                reportEntry.setIntervalSec(intervalSec());
                result.add(reportEntry);
            }
            return result;
        }

        /**
         * Swaps out every recorder's map, so each feature with a recorder appears in every report,
         * with an empty map when it saw no samples.
         */
        private List<TaggedReportValue<Map<Integer, ? extends Number>>> getAndReset() {
            ComputingMap<MetricTagFeature, HistogramRecorder> reportRecorderMap = this.recorderMap;
            ArrayList<TaggedReportValue<Map<Integer, ? extends Number>>> result =
                    new ArrayList<TaggedReportValue<Map<Integer, ? extends Number>>>(reportRecorderMap.size());
            for (HistogramRecorder recorder : reportRecorderMap.values()) {
                result.add(recorder.getReportValue());
            }
            return result;
        }

        @Override
        public String toString() {
            return "TaggedHistogramSupplier[id=" + idHolder +
                    " key=" + TaggedHistogram.this.key +
                    " featureCount=" + featureCount +
                    " size=" + size +
                    " intervalMillis=" + intervalMillis() +
                    ']';
        }
    }


    /**
     * Immutable pairing of a feature with its drained bucket map; the reported tags come from the
     * feature.
     */
    private static class ReportValue implements TaggedReportValue<Map<Integer, ? extends Number>> {

        private final MetricTagFeature tagFeature;

        private final Map<Integer, ? extends Number> value;

        private ReportValue(MetricTagFeature tagFeature, Map<Integer, ? extends Number> value) {
            this.tagFeature = tagFeature;
            this.value = value;
        }

        @Override
        public List<Pair<String, String>> getTags() {
            return tagFeature.tags();
        }

        @Override
        public Map<Integer, ? extends Number> getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "ReportValue{" +
                    "tagFeature=" + tagFeature +
                    ", value=" + value +
                    '}';
        }
    }

}
