/*
 * Carries the profiler's tracing context across threads: the snapshot is taken at construction,
 * and activate resumes it on the calling thread and opens a new active span named after that
 * thread.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;

import io.opentracing.ActiveSpan;

public class EvleRixContinuation implements ActiveSpan.Continuation {
    private ContextSnapshot snapshot;

    public EvleRixContinuation() {
        this.snapshot = ContextManager.snapshot();
    }

    @Override
    public ActiveSpan activate() {
        ContextManager.resume(snapshot);

        // 创建Span
        EvleRixSpanBuilder builder = new EvleRixSpanBuilder(Thread.currentThread().getName());

        return builder.startActive();
    }
}
