/*
 * Decides per call whether to sample, using two counters over the same time window: one counts
 * invocations and the other counts sampled reports. The first lowerLimit calls in a window are
 * always sampled. After that, only every sampling-th call is a candidate, and it is sampled only
 * while the window has fewer than upperLimit reports.
 */
package com.jd.evlerix.profiler.tracer.sampling;

import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.common.util.TimeWindowCounter;

public class TimeWindowSamplingPolicy implements SamplingPolicy {

    public static final int DEFAULT_LOWER_LIMIT = 1;
    public static final int DEFAULT_UPPER_LIMIT = 10;
    public static final int DEFAULT_TIME_WINDOW_SIZE = 5 * 1000;

    private final int lowerLimit;
    private final int upperLimit;
    private final int sampling;
    private final TimeWindowCounter reportCounter;
    private final TimeWindowCounter invokeCounter;

    public TimeWindowSamplingPolicy(int lowerLimit, int upperLimit, int sampling, int timeWindowSize) {
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.sampling = sampling;
        this.reportCounter = new TimeWindowCounter(timeWindowSize);
        this.invokeCounter = new TimeWindowCounter(timeWindowSize);
    }

    @Override
    public boolean doSample() {
        long time = SystemClock.millisTime();
        int invokeCount = this.invokeCounter.incrementAndGet(time);
        if (invokeCount <= this.lowerLimit) {
            // Counting these early samples means they also use up the upperLimit budget.
            this.reportCounter.getAndIncrement(time);
            return true;
        }

        // With the defaults, call 1 is sampled, calls 2 to 999 are rejected, and call 1000 becomes
        // a candidate.
        if (invokeCount % this.sampling == 0) {
            int reportCount;
            // Compare-and-increment retry loop: retries on contention, returns false on
            // TIME_EXPIRED, and stops once reports reach upperLimit.
            while ((reportCount = this.reportCounter.get()) < this.upperLimit) {
                switch (this.reportCounter.compareAndIncrement(time, reportCount)) {
                    case SUCCESS:
                        return true;
                    case TIME_EXPIRED:
                        return false;
                    default:
                        continue;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "TimeWindowSamplingPolicy[lowerLimit=" + this.lowerLimit +
                " upperLimit=" + this.upperLimit +
                " sampling=" + this.sampling + "]";
    }
}
