/*
 * Base for report suppliers that hold one metric and its reporting interval and decide when a new
 * report is due. shouldReport turns a timestamp into a window index and returns true once for each
 * window change; intervalSec is derived once in the constructor.
 */
package com.jd.evlerix.profiler.metric;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractTimeWindowReportSupplier<T extends Metric> implements MetricReportSupplier<T> {
    public AbstractTimeWindowReportSupplier(long intervalMillis, T metric) {
        this.intervalMillis = intervalMillis;
        // Truncates to whole seconds: 5000 ms gives 5, 1500 ms gives 1, and anything under 1000 ms
        // gives 0.
        this.intervalSec = (int)TimeUnit.MILLISECONDS.toSeconds(intervalMillis);
        this.metric = metric;
    }

    private final long intervalMillis;
    private final int intervalSec;
    private final T metric;
    private final AtomicLong timeWindow = new AtomicLong(0);

    protected boolean shouldReport(long time) {
        // With intervalMillis 5000, times 10000 and 14999 both give window 2, and 15000 gives
        // window 3. The window starts at 0, so calls with time under 5000 return false.
        long newTimeWindow = time / intervalMillis;
        long currTimeWindow = timeWindow.get();
        if (newTimeWindow == currTimeWindow) {
            return false;
        }
        // If another thread changed the window between the read and here, the compare-and-set
        // fails and this caller returns false, so only one caller reports each window change.
        return timeWindow.compareAndSet(currTimeWindow, newTimeWindow);
    }

    @Override
    public T metric() {
        return metric;
    }

    @Override
    public long intervalMillis() {
        return intervalMillis;
    }

    @Override
    public int intervalSec() {
        return intervalSec;
    }
}
