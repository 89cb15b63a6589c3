/*
 * Counts events under tag features and fans each increment out to one per-feature count in every
 * registered report supplier. A caller gets a sink for a feature from getSink. The sink holds the
 * count recorders that the registered suppliers made for that feature, and adding to the sink adds
 * to each of them. Each supplier keeps its own map of recorders, capped per supplier by
 * featureUpperLimit. When asked for report entries, a supplier drains every recorder to zero and
 * packs the values into tagged entries. The counters list is the shared registry that keeps sinks
 * and suppliers linked as suppliers are created and destroyed.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @Description 带tag的计数器
 */
public class TaggedCounter implements MultiReportMetric<TaggedCounter> {

    public static final int DEFAULT_FEATURE_UPPER_LIMIT = 300;

    /**
     * Registry of the suppliers made by createReportSupplier. It is changed only while holding its
     * own monitor, together with the matching updates to the sinks' recorder lists.
     */
    private final List<InnerTaggedCounter> counters = new ArrayList<InnerTaggedCounter>();

    private final ComputingMap<MetricTagFeature, InnerSink> sinkMap = new SmartMap<MetricTagFeature, InnerSink>(counters);

    /**
     * Builds a sink for a feature by asking each registered supplier for its recorder. A supplier
     * that yields null for the feature is skipped, so increments through this sink never reach
     * that supplier.
     */
    private final ComputingMap.ValueFactory<MetricTagFeature, InnerSink> sinkFactory = new ComputingMap.ValueFactory<MetricTagFeature, InnerSink>() {
        @Override
        public InnerSink create(MetricTagFeature tagFeature) {
            List<CountRecorder> recorders = new ArrayList<CountRecorder>();
            for (InnerTaggedCounter counter : counters) {
                CountRecorder recorder = counter.get(tagFeature);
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
     * Feature that passes the per-supplier cap check even when the cap is reached. When it is
     * non-null, each supplier also builds a compensator that hands out this feature's recorder.
     */
    private final MetricTagFeature defaultTagFeature;

    /**
     * Per-supplier cap on distinct features; zero or negative means no cap. Each supplier's
     * recorder factory reads it when a recorder is created, so a change affects only features
     * first seen after it.
     */
    private int featureUpperLimit = DEFAULT_FEATURE_UPPER_LIMIT;

    public TaggedCounter(String key, MetricTagFeature defaultTagFeature, Pair<String, String>... tags) {
        this.key = key;
        this.defaultTagFeature = defaultTagFeature;
        this.tags = TagUtils.asSortedList(tags);
    }

    /**
     * Obtained through sinkMap.createIfAbsent with sinkFactory, so the sink's recorder list is
     * assembled from the suppliers registered at that moment. Suppliers added later are attached
     * by createReportSupplier.
     */
    public CounterSink getSink(MetricTagFeature tagFeature) {
        return sinkMap.createIfAbsent(tagFeature, sinkFactory);
    }

    @Override
    public byte type() {
        return 2;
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
        return 22;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public MetricMultiReportSupplier<TaggedCounter> createReportSupplier(IntIdHolder metricIdHolder, long intervalMillis) {
        // Undoes registration under the same lock: the supplier leaves the registry and its
        // recorders are stripped from every sink, so no sink keeps adding to a removed supplier.
        InnerTaggedCounter innerTaggedCounter = new InnerTaggedCounter(metricIdHolder, intervalMillis, this) {
            @Override
            public void destroy() {
                synchronized (counters) {
                    counters.remove(this);
                    for (InnerSink innerSink : sinkMap.values()) {
                        innerSink.removeRecorderByHistogram(this);
                    }
                }
            }
        };
        // Registering and attaching to existing sinks happen under one lock, so a sink made before
        // this supplier also feeds it. A feature the supplier refuses (null) is left unattached.
        synchronized (counters) {
            counters.add(innerTaggedCounter);
            for (InnerSink innerSink : sinkMap.values()) {
                CountRecorder recorder = innerTaggedCounter.get(innerSink.tagFeature);
                if (recorder != null) {
                    innerSink.addRecorder(recorder);
                }
            }
        }
        return innerTaggedCounter;
    }

    public void setFeatureUpperLimit(int featureUpperLimit) {
        this.featureUpperLimit = featureUpperLimit;
    }

    @Override
    public String toString() {
        return "TaggedCounter{" +
                "key='" + key + '\'' +
                ", tags=" + tags +
                ", featureUpperLimit=" + featureUpperLimit +
                '}';
    }

    /**
     * Fan-out handed to callers: each operation applies the same delta to every recorder in its
     * list. The copy-on-write list lets increments iterate without locking while suppliers attach
     * or detach recorders.
     */
    private static class InnerSink implements CounterSink {

        private final MetricTagFeature tagFeature;

        private final List<CountRecorder> recorders = new CopyOnWriteArrayList<CountRecorder>();

        private InnerSink(MetricTagFeature tagFeature, List<CountRecorder> recorders) {
            this.tagFeature = tagFeature;
            this.recorders.addAll(recorders);
        }

        public MetricTagFeature getTagFeature() {
            return tagFeature;
        }

        public void addRecorder(CountRecorder recorder) {
            this.recorders.add(recorder);
        }

        /**
         * Collects every recorder owned by the given supplier first, then removes them in one
         * removeAll, so the copy-on-write list is rewritten once rather than per match.
         */
        public void removeRecorderByHistogram(InnerTaggedCounter histogram) {
            List<CountRecorder> removeList = new ArrayList<CountRecorder>();
            for (CountRecorder recorder : recorders) {
                if (recorder.innerTaggedCounter.equals(histogram)) {
                    removeList.add(recorder);
                }
            }
            if (!removeList.isEmpty()) {
                recorders.removeAll(removeList);
            }
        }

        @Override
        public void inc() {
            inc(1);
        }

        @Override
        public void inc(long n) {
            for (CountRecorder recorder : recorders) {
                recorder.inc(n);
            }
        }

        @Override
        public void dec() {
            inc(-1);
        }

        @Override
        public void dec(long n) {
            // Adds the negated amount; for example dec(5) calls inc(-5), which subtracts 5 from
            // each recorder.
            inc(n * -1);
        }
    }

    /**
     * One feature's running count for one supplier. inc adds atomically and getAndReset swaps the
     * total to zero atomically, so every increment lands in exactly one drained value, either this
     * interval's or the next.
     */
    private static class CountRecorder {

        private final MetricTagFeature tagFeature;

        private final InnerTaggedCounter innerTaggedCounter;

        private final AtomicLong meta = new AtomicLong(0);

        private CountRecorder(MetricTagFeature tagFeature, InnerTaggedCounter innerTaggedCounter) {
            this.tagFeature = tagFeature;
            this.innerTaggedCounter = innerTaggedCounter;
        }

        private TaggedReportValue<Long> getReportValue() {
            return new ReportValue(tagFeature, getAndReset());
        }

        public void inc(long n) {
            meta.getAndAdd(n);
        }

        public long getAndReset() {
            return meta.getAndSet(0);
        }

    }

    /**
     * Report supplier owning its recorders per feature and its own featureCount. Being an inner
     * class, its factory reads the outer featureUpperLimit and defaultTagFeature.
     */
    private abstract class InnerTaggedCounter extends AbstractMultiReportSupplier<TaggedCounter> {

        private final IntIdHolder idHolder;

        private final ComputingMap.ValueFactory<MetricTagFeature, CountRecorder> recorderFactory;

        private final ComputingMap.Compensator<MetricTagFeature, CountRecorder> defaultRecorderCompensator;

        private ComputingMap<MetricTagFeature, CountRecorder> recorderMap;

        private AtomicInteger featureCount = new AtomicInteger(0);

        private InnerTaggedCounter(IntIdHolder idHolder, long intervalMillis, TaggedCounter metric) {
            super(intervalMillis, metric);
            this.idHolder = idHolder;
            this.recorderFactory = new ComputingMap.ValueFactory<MetricTagFeature, CountRecorder>() {
                @Override
                public CountRecorder create(MetricTagFeature tagFeature) {
                    // With a positive limit, once featureCount reaches it any new feature other
                    // than the default gets null. For example, with limit 300, after 300 recorders
                    // the 301st distinct feature gets null, while the default feature still gets a
                    // recorder and the count becomes 301.
                    if (featureUpperLimit > 0) {
                        if (featureCount.get() >= featureUpperLimit
                                && !tagFeature.equals(defaultTagFeature)) {
                            return null;
                        } else {
                            featureCount.getAndIncrement();
                        }
                    }
                    return new CountRecorder(tagFeature, InnerTaggedCounter.this);
                }
            };
            if (defaultTagFeature != null) {
                // Returns the default feature's recorder through the same factory. That factory
                // admits it even at the cap because it is the default feature.
                defaultRecorderCompensator = new ComputingMap.Compensator<MetricTagFeature, CountRecorder>(){
                    @Override
                    public CountRecorder compensate(MetricTagFeature key, ComputingMap<MetricTagFeature, CountRecorder> map) {
                        return map.createIfAbsent(defaultTagFeature, recorderFactory);
                    }
                };
            } else {
                defaultRecorderCompensator = null;
            }
            this.recorderMap = new SmartMap<MetricTagFeature, CountRecorder>();
        }

        public CountRecorder get(MetricTagFeature tagFeature) {
            return recorderMap.createIfAbsent(tagFeature, recorderFactory, defaultRecorderCompensator);
        }

        @Override
        public int metricId() {
            return idHolder.getId();
        }

        @Override
        protected Collection<MetricReportEntry> createReportEntry(int limit) {
            // With no recorders there is nothing to drain, and the id holder is not consulted.
            if (recorderMap.size() == 0) {
                return Collections.emptyList();
            }

            // Counts are drained before the availability check, so when the id is unavailable this
            // interval's counts are cleared and not reported.
            List<TaggedReportValue<Long>> reportValues = getAndReset();
            if (!idHolder.isAvailable()) {
                return Collections.emptyList();
            }

            // Values are split by limit. Each part becomes one entry carrying the supplier's id,
            // the same type and data type codes that type() and dataType() return, the metric's
            // current tags, and the interval in seconds.
            CollectionUtils.SplitList<TaggedReportValue<Long>> splitList = CollectionUtils.splitList(reportValues, limit);
            ArrayList<MetricReportEntry> result = new ArrayList<MetricReportEntry>(splitList.size());
            for (List<TaggedReportValue<Long>> values : splitList) {
                TaggedMetricReportEntry<Long> reportEntry = new TaggedMetricReportEntry<Long>();
                reportEntry.setId(idHolder.getId());
                reportEntry.setType((byte) 2);
                reportEntry.setDataType((byte) 22);
                reportEntry.setValue(values);
                reportEntry.setTags(TaggedCounter.this.tags());
                reportEntry.setIntervalSec(intervalSec());
                result.add(reportEntry);
            }
            return result;
        }

        /**
         * Drains every recorder, including ones whose count is zero, so each feature that has a
         * recorder appears in every report.
         */
        private List<TaggedReportValue<Long>> getAndReset() {
            ComputingMap<MetricTagFeature, CountRecorder> reportRecorderMap = this.recorderMap;
            ArrayList<TaggedReportValue<Long>> result = new ArrayList<TaggedReportValue<Long>>(reportRecorderMap.size());
            for (CountRecorder recorder : reportRecorderMap.values()) {
                result.add(recorder.getReportValue());
            }
            return result;
        }

        @Override
        public String toString() {
            return "TaggedCounterSupplier[id=" + idHolder +
                    " key=" + TaggedCounter.this.key +
                    " featureCount=" + featureCount +
                    " intervalMillis=" + intervalMillis() +
                    ']';
        }
    }

    /**
     * Immutable pairing of a feature with its drained count; the reported tags come from the
     * feature itself.
     */
    private static class ReportValue implements TaggedReportValue<Long> {

        private final MetricTagFeature tagFeature;

        private final Long value;

        private ReportValue(MetricTagFeature tagFeature, Long value) {
            this.tagFeature = tagFeature;
            this.value = value;
        }

        @Override
        public List<Pair<String, String>> getTags() {
            return tagFeature.tags();
        }

        @Override
        public Long getValue() {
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
