/*
 * Counts timed calls into buckets of whole milliseconds, with failures counted under bucket -1.
 * push converts the duration once and passes it to every InnerHistogram created by
 * createReportSupplier. Each of those keeps a bucket-to-count map, and at report time it swaps in
 * a new map and sends the old one. So each report holds the counts since that supplier's last
 * report, for example {250=2, -1=1} after two 250 ms calls and one failure.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.ObjectMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.utils.IntIdHolder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Histogram implements SingleReportMetric<Histogram>, HistogramSink {

    public static final MetricFactory<Histogram> FACTORY = new MetricFactory<Histogram>() {
        @Override
        public Histogram create(String key) {
            return new Histogram(key);
        }
    };

    /**
     * One entry per live supplier; if there are none, push records nothing.
     */
    private final List<InnerHistogram> histograms = new CopyOnWriteArrayList<InnerHistogram>();

    @Override
    public void push(long duration, TimeUnit timeUnit, boolean hasError) {
        int durationMillis;
        if (hasError) {
            // errors are counted under the bucket -1
            durationMillis = -1;
        } else {
            // Truncates to whole milliseconds, so 1500 microseconds falls in bucket 1 and anything
            // under 1 ms falls in bucket 0. Durations above Integer.MAX_VALUE ms wrap on the int
            // cast.
            durationMillis = (int) timeUnit.toMillis(duration);
        }
        for (InnerHistogram histogram : histograms) {
            histogram.update(durationMillis);
        }
    }

    @Override
    public byte type() {
        return 1;
    }

    private final String key;
    /**
     * Passed by value to each new supplier, so tags set later do not change existing suppliers.
     */
    private List<Pair<String, String>> tags;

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
        // dataType 6 is also stamped on each entry by createReportEntry.
        return 6;
    }

    @Override
    public String key() {
        return key;
    }

    public Histogram(String key) {
        this.key = key;
    }

    @Override
    public MetricSingleReportSupplier<Histogram> createReportSupplier(IntIdHolder metricIdHolder, long intervalMillis) {
        // 16 is the initial capacity of each supplier's bucket map, not a limit on the number of
        // buckets.
        InnerHistogram innerHistogram = new InnerHistogram(metricIdHolder, intervalMillis, 16, this, tags) {
            @Override
            public void destroy() {
                synchronized (Histogram.this.histograms) {
                    Histogram.this.histograms.remove(this);
                }
            }
        };
        // The list is copy-on-write, so push can iterate over it while suppliers are added here or
        // removed by destroy.
        synchronized (histograms) {
            histograms.add(innerHistogram);
        }
        return innerHistogram;
    }

    private static abstract class InnerHistogram extends AbstractSingleReportSupplier<Histogram> {
        private InnerHistogram(IntIdHolder idHolder, long intervalMillis, int size, Histogram metric, List<Pair<String, String>> tags) {
            super(intervalMillis, metric);
            this.idHolder = idHolder;
            this.size = size;
            this.tags = tags;
            meta = new ConcurrentHashMap<Integer, AtomicInteger>(size);
        }

        private final IntIdHolder idHolder;
        private final int size;

        /**
         * Replaced by getAndReset at each report; volatile so that updaters see the new map once
         * the swap has happened.
         */
        private volatile ConcurrentHashMap<Integer, AtomicInteger> meta;
        private final List<Pair<String, String>> tags;

        /**
         * Updates share the read side; the swap in getAndReset takes the write side.
         */
        private final ReentrantReadWriteLock swapLock = new ReentrantReadWriteLock();

        /**
         * Updates do not block one another: if another thread inserts a bucket first, its counter
         * is reused so neither increment is lost.
         */
        public void update(int value) {
            swapLock.readLock().lock();
            try {
                AtomicInteger record = meta.get(value);
                if (record == null) {
                    record = new AtomicInteger(0);
                    // putIfAbsent returns the counter another thread already inserted; re-reading
                    // picks up that counter.
                    if (meta.putIfAbsent(value, record) != null) {
                        record = meta.get(value);
                    }
                }
                record.incrementAndGet();
            } finally {
                swapLock.readLock().unlock();
            }
        }

        /**
         * The write lock waits until no update is in progress, so the returned map receives no
         * further increments once it leaves this method.
         */
        private Map<Integer, AtomicInteger> getAndReset() {
            swapLock.writeLock().lock();
            try {
                if (meta.isEmpty()) {
                    // When nothing was recorded, the current map is kept and an immutable empty
                    // map is reported instead.
                    return Collections.emptyMap();
                }
                ConcurrentHashMap<Integer, AtomicInteger> result = meta;
                meta = new ConcurrentHashMap<Integer, AtomicInteger>(size);
                return result;
            } finally {
                swapLock.writeLock().unlock();
            }
        }

        @Override
        public int metricId() {
            return idHolder.getId();
        }

        @Override
        protected MetricReportEntry createReportEntry() {
            // While the id is unavailable, the buckets are not swapped out and keep accumulating
            // into the next report.
            if (!idHolder.isAvailable()) {
                return null;
            }
            // The old map is handed to the entry as it is; its AtomicInteger values are the final
            // counts for the window.
            Map<Integer, AtomicInteger> reportValue = this.getAndReset();
            ObjectMetricReportEntry<Map<Integer, ? extends Number>> reportEntry = new ObjectMetricReportEntry<Map<Integer, ? extends Number>>();
            reportEntry.setId(idHolder.getId());
            reportEntry.setType((byte) 1);
            reportEntry.setDataType((byte) 6);
            reportEntry.setValue(reportValue);
            reportEntry.setTags(tags);
            reportEntry.setIntervalSec(intervalSec());
            return reportEntry;
        }

        @Override
        public String toString() {
            // Reads the enclosing Histogram's private key directly, which a nested class may do.
            return "HistogramSupplier[" +
                    "id=" + idHolder +
                    " key=" + metric().key +
                    " size=" + size +
                    " intervalMillis=" + intervalMillis() +
                    ']';
        }
    }

    @Override
    public String toString() {
        return "Histogram{" +
                "key='" + key + '\'' +
                ", tags=" + tags +
                '}';
    }
}
