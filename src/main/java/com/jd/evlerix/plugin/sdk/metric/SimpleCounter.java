/*
 * Adapts a CounterSink to the SDK Counter interface, forwarding each increment straight to the
 * sink without holding any count of its own.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.metric.CounterSink;
import com.jd.evlerix.profiler.sdk.metric.Counter;

public class SimpleCounter implements Counter{

    private CounterSink sink;

    public SimpleCounter(CounterSink sink) {
        this.sink = sink;
    }

    @Override
    public void increment() {
        sink.inc();
    }

    @Override
    public void increment(long value) {
        sink.inc(value);
    }
}
