/*
 * Tracks liveness: beat() stores the current clock time, and each report sends the time of the
 * latest beat as a long. If two consecutive reports carry the same value, there was no beat
 * between them, and 0 means there has never been a beat. Every supplier copies the beat time into
 * lastReportTime when it reports, so all suppliers share that field.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.metric.entry.LongMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.utils.IntIdHolder;

import java.util.List;

public class HeartBeat implements SingleReportMetric<HeartBeat> {
    public static final MetricFactory<HeartBeat> FACTORY = new MetricFactory<HeartBeat>() {
        @Override
        public HeartBeat create(String key) {
            return new HeartBeat(key);
        }
    };

    public HeartBeat(String key) {
        this.key = key;
    }

    public void beat() {
        // Only the latest time is kept; several beats within one window collapse into one value.
        this.currentBeatTime = SystemClock.millisTime();
    }

    /**
     * Copies the latest beat time into lastReportTime and returns it. For example, a beat at 1000
     * and a report afterwards set both fields to 1000.
     */
    public long getAndUpdateReportTime() {
        this.lastReportTime = currentBeatTime;
        return lastReportTime;
    }

    public long lastReport() {
        return lastReportTime;
    }

    public long lastBeat() {
        return currentBeatTime;
    }

    /**
     * Both fields start at 0, so a report before any beat sends 0.
     */
    private long lastReportTime;
    private long currentBeatTime;

    @Override
    public byte type() {
        return 3;
    }

    private final String key;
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
    public MetricSingleReportSupplier<HeartBeat> createReportSupplier(final IntIdHolder idHolder, long intervalMillis) {
        // The supplier holds only the id holder; all values come from the enclosing HeartBeat, and
        // destroy has nothing to unregister.
        return new AbstractSingleReportSupplier<HeartBeat>(intervalMillis, this) {
            @Override
            protected MetricReportEntry createReportEntry() {
                // While the id is unavailable, nothing is sent and lastReportTime is not updated.
                if (!idHolder.isAvailable()) {
                    return null;
                }
                LongMetricReportEntry reportEntry = new LongMetricReportEntry();
                reportEntry.setId(idHolder.getId());
                reportEntry.setType(HeartBeat.this.type());
                // The value is the time of the last beat, not the time of this report.
                reportEntry.setValue(HeartBeat.this.getAndUpdateReportTime());
                reportEntry.setTags(HeartBeat.this.tags);
                reportEntry.setIntervalSec(intervalSec());
                return reportEntry;
            }

            @Override
            public int metricId() {
                return idHolder.getId();
            }

            @Override
            public void destroy() {

            }

            @Override
            public String toString() {
                return "HeartBeatSupplier[" +
                        "id=" + idHolder +
                        " key=" + metric().key() +
                        " intervalMillis=" + intervalMillis() +
                        ']';
            }
        };
    }

    @Override
    public String toString() {
        return "HeartBeat{" +
                "lastReportTime=" + lastReportTime +
                ", currentBeatTime=" + currentBeatTime +
                ", key='" + key + '\'' +
                ", tags=" + tags +
                '}';
    }
}
