/*
 * Runs a task under a trace resumed from a snapshot taken on the submitting thread. run resumes a
 * span named operationName for the given component, tags it with the executing thread's name, runs
 * the wrapped task, records a RuntimeException on the span and rethrows it, and finally finishes
 * the span. Each tracing step sits in its own try block, so a tracing failure only logs a warning
 * and the task still runs.
 */
package com.jd.evlerix.plugin.spring.async.executor;

import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;

public class TracingRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TracingRunnable.class);
    private final Runnable origin;
    private final ContextSnapshot snapshot;
    private final Component component;
    private final String operationName;

    public TracingRunnable(Runnable origin, ContextSnapshot snapshot, Component component, String operationName) {
        this.origin = origin;
        this.snapshot = snapshot;
        this.component = component;
        this.operationName = operationName;
    }

    @Override
    public void run() {
        /** 追踪相关的异常只记录日志, 不影响原任务执行 **/
        TracingSpan span = null;
        try {
            try {
                span = resume();
                // span stays null when resume throws or returns nothing, which turns off tagging,
                // error recording and finishing below.
                if (span != null && ContextManager.isCollectDetail()) {
                    span.tag("tn", Thread.currentThread().getName());
                }
            } catch (Exception e) {
                LOGGER.warn("resume tracing snapshot error.", e);
            }
            try {
                origin.run();
            } catch (RuntimeException e) {
                try {
                    if (span != null && ContextManager.isCollectDetail()) {
                        span.error().log("ex", e);
                    }
                } catch (Exception ex) {
                    LOGGER.warn("process tracing exception error.", ex);
                }
                // The original exception is rethrown unchanged, so the executor sees the same
                // failure it would see without tracing.
                throw e;
            }
        } finally {
            // Finishing only a resumed span avoids closing a span that belongs to the worker
            // thread's own context.
            if (span != null) {
                try {
                    ContextManager.finishCurrentSpan();
                } catch (Exception e) {
                    LOGGER.warn("finish tracing span error.", e);
                }
            }
        }
    }

    private TracingSpan resume() {
        return ContextManager.resume(snapshot, operationName, component);
    }


}
