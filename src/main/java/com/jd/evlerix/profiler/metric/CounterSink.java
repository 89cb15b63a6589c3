package com.jd.evlerix.profiler.metric;

/**
 * Write-only view of a counter: increments and decrements only.
 */
public interface CounterSink {
    void inc();

    void inc(long n);

    void dec();

    void dec(long n);
}
