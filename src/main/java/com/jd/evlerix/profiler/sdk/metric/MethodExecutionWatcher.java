/*
 * Tracks one method execution: fault marks it as failed and close ends it, and being Closeable it
 * fits try-with-resources.
 */
package com.jd.evlerix.profiler.sdk.metric;

import java.io.Closeable;

/**
 * 方法执行监控器
 */
public interface MethodExecutionWatcher extends Closeable {

    MethodExecutionWatcher NOOP = new MethodExecutionWatcher() {
        @Override
        public void fault() {

        }

        @Override
        public void close() {

        }
    };

    void fault();

    /**
     * Redeclared without IOException, so try-with-resources callers need no catch block.
     */
    @Override
    void close();
}
