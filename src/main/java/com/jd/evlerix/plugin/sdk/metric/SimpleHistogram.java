/*
 * Adapts a HistogramSink to the SDK Histogram by timing executions. A watcher records its start
 * time on creation. On close it pushes the elapsed nanoseconds and an error flag to the sink
 * exactly once. watch() wraps a function with a watcher, marking it faulted on a runtime exception
 * and always closing it.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.metric.HistogramSink;
import com.jd.evlerix.profiler.sdk.metric.Histogram;
import com.jd.evlerix.profiler.sdk.metric.MethodExecutionWatcher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleHistogram implements Histogram {

    private HistogramSink sink;

    public SimpleHistogram(HistogramSink sink) {
        this.sink = sink;
    }

    @Override
    public MethodExecutionWatcher watcher() {
        return new MethodExecutionWatcher() {

            // The start is taken when watcher() is called, so time between creating the watcher
            // and running the work is included.
            private long startNano = SystemClock.nanoTime();
            private boolean hasError = false;
            // The compare-and-set lets only the first close push a sample; repeated or concurrent
            // closes are ignored.
            private AtomicBoolean isClose = new AtomicBoolean(false);

            @Override
            public void fault() {
                // The flag is only read at close, so fault() after close has no effect on the
                // recorded sample.
                hasError = true;
            }

            @Override
            public void close() {
                if (isClose.compareAndSet(false, true)) {
                    sink.push((SystemClock.nanoTime() - startNano), TimeUnit.NANOSECONDS, hasError);
                }
            }
        };
    }

    @Override
    public void watch(Function function) {
        MethodExecutionWatcher watcher = this.watcher();
        try {
            function.apply(watcher);
        } catch (RuntimeException re) {
            watcher.fault();
            throw re;
        } finally {
            watcher.close();
        }
    }
}
