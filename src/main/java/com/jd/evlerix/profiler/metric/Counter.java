/*
 * Counts increments and decrements and reports the net change since each supplier's last report.
 * Every call to createReportSupplier adds an InnerCounter with its own AtomicLong. inc and dec
 * apply to every InnerCounter in the list, and each supplier's createReportEntry reads its count
 * and resets it to zero. So two suppliers with different intervals each see every update, counted
 * over their own windows. destroy takes the supplier off the list, and it stops receiving updates.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.LongMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.utils.IntIdHolder;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Counter implements SingleReportMetric<Counter>, Serializable {

    public static final MetricFactory<Counter> FACTORY = new MetricFactory<Counter>() {
        @Override
        public Counter create(String key) {
            return new Counter(key);
        }
    };

    /**
     * One entry per live supplier. Copy-on-write lets inc and dec iterate without locking while
     * suppliers are added or destroyed. If the list is empty, an update changes nothing and is not
     * kept for suppliers created later.
     */
    private final List<InnerCounter> counters = new CopyOnWriteArrayList<InnerCounter>();

    public Counter(String key) {
        this.key = key;
    }

    public void inc() {
        for (InnerCounter counter : counters) {
            counter.inc();
        }
    }

    public void dec() {
        for (InnerCounter counter : counters) {
            counter.dec();
        }
    }

    public void inc(long n) {
        for (InnerCounter counter : counters) {
            counter.inc(n);
        }
    }

    public void dec(long n) {
        for (InnerCounter counter : counters) {
            counter.dec(n);
        }
    }

    @Override
    public byte type() {
        // Counter reports type 2; dataType 2 is the same code Gauges assigns to Long values.
        return 2;
    }

    private final String key;
    /**
     * Each supplier receives the list as it is when the supplier is created, so calling tags(...)
     * afterwards does not change suppliers that already exist.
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
        return 2;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public MetricSingleReportSupplier<Counter> createReportSupplier(IntIdHolder idHolder, long intervalMillis) {
        // Anonymous subclass so that destroy can reach this Counter's list and remove the supplier
        // from it.
        InnerCounter innerCounter = new InnerCounter(idHolder, key, this, intervalMillis, tags) {
            @Override
            public void destroy() {
                synchronized (Counter.this.counters) {
                    Counter.this.counters.remove(this);
                }
            }
        };
        counters.add(innerCounter);
        return innerCounter;
    }

    @Override
    public String toString() {
        return "Counter{" +
                "key='" + key + '\'' +
                ", tags=" + tags +
                '}';
    }

    /**
     * Per-supplier state: the id holder, the key and tags for display and reporting, and the
     * running count for the current report interval.
     */
    private static abstract class InnerCounter extends AbstractSingleReportSupplier<Counter> {

        private InnerCounter(IntIdHolder idHolder, String key, Counter metric, long intervalMillis, List<Pair<String, String>> tags) {
            super(intervalMillis, metric);
            this.idHolder = idHolder;
            this.key = key;
            this.tags = tags;
        }

        private final IntIdHolder idHolder;

        private final String key;

        private final AtomicLong count = new AtomicLong(0);

        private final List<Pair<String, String>> tags;

        private void inc() {
            count.incrementAndGet();
        }

        private void dec() {
            count.decrementAndGet();
        }

        private void inc(long n) {
            count.addAndGet(n);
        }

        private void dec(long n) {
            // Adds the negation of n, so dec(5) on a count of 3 leaves -2; negative net values are
            // reported as they are.
            count.addAndGet(-n);
        }

        @Override
        public int metricId() {
            return idHolder.getId();
        }

        @Override
        protected MetricReportEntry createReportEntry() {
            // While the id is not yet available, no entry is produced and the count is left
            // untouched, so the updates carry over into the next report.
            if (!idHolder.isAvailable()) {
                return null;
            }
            LongMetricReportEntry reportEntry = new LongMetricReportEntry();
            reportEntry.setId(idHolder.getId());
            reportEntry.setType((byte) 2);
            // Reads and zeroes the count in one atomic step. For example, three inc calls and one
            // dec report 2 and the next window starts at 0. An update racing with this step lands
            // in exactly one of the two reports.
            reportEntry.setValue(count.getAndSet(0));
            reportEntry.setTags(tags);
            reportEntry.setIntervalSec(intervalSec());
            return reportEntry;
        }

        @Override
        public String toString() {
            return "CounterSupplier[" +
                    "id=" + idHolder +
                    " key=" + key +
                    " tags=" + tags +
                    " intervalMillis=" + intervalMillis() +
                    ']';
        }
    }
}
