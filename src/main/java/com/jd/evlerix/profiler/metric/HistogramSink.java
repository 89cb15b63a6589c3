/*
 * Receives one timed call: its duration, the unit of that duration, and whether it failed.
 */
package com.jd.evlerix.profiler.metric;

import java.util.concurrent.TimeUnit;

public interface HistogramSink {
    void push(long duration, TimeUnit timeUnit, boolean hasError);
}
