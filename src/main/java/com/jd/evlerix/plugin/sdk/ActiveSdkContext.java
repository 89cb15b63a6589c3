/*
 * Makes the profiler's tracing and metrics available through the SDK-facing EvlerixContext. The
 * metric registry is looked up once, at construction. Every trace query reads the current thread's
 * state from ContextManager on each call. Task wrapping captures a context snapshot at the moment
 * of wrapping, so the wrapper carries the caller's trace into whatever thread later runs it.
 */
package com.jd.evlerix.plugin.sdk;

import com.jd.evlerix.plugin.sdk.metric.EvlerixMetricRegistryWarpper;
import com.jd.evlerix.plugin.sdk.trace.ActiveTraceTagAppender;
import com.jd.evlerix.plugin.sdk.trace.CallableWrapper;
import com.jd.evlerix.plugin.sdk.trace.RunnableWrapper;
import com.jd.evlerix.profiler.sdk.EvlerixContext;
import com.jd.evlerix.profiler.sdk.TraceTagAppender;
import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;

import java.util.concurrent.Callable;

public class ActiveSdkContext extends EvlerixContext{

    private final ProfilerContext profilerContext;
    private final EvlerixMetricRegistry metricRegistry;

    public ActiveSdkContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        // Resolved once here and returned unchanged by metricRegistry(), so the service must
        // already be obtainable from the profiler context when this constructor runs.
        this.metricRegistry = profilerContext.getService(EvlerixMetricRegistryWarpper.class);
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public boolean tracing() {
        return ContextManager.isTracing();
    }

    @Override
    public String traceId() {
        // Reads the context on every call, giving the readable form of the trace id on the calling
        // thread.
        return ContextManager.getContext().traceId().toReadableString();
    }

    @Override
    public TraceTagAppender traceTagAppender() {
        TracingSpan span = ContextManager.getContext().activeSpan();
        // An unavailable span yields the shared NOOP appender, so callers can append tags without
        // first checking tracing().
        if (span.isAvailable()) {
            return new ActiveTraceTagAppender(span);
        }
        return TraceTagAppender.NOOP;
    }

    @Override
    public EvlerixMetricRegistry metricRegistry() {
        return metricRegistry;
    }

    @Override
    protected Runnable wrapRunnable(String tracingName, Runnable runnable) {
        // The snapshot is taken on the thread that calls this method, not on the thread that later
        // runs the task.
        return RunnableWrapper.create(tracingName, runnable, ContextManager.snapshot());
    }

    @Override
    protected <T> Callable<T> wrapRunnable(String tracingName, Callable<T> callable) {
        // Same as the Runnable overload: the context snapshot is captured at wrap time and handed
        // to the Callable wrapper.
        return CallableWrapper.create(tracingName, callable, ContextManager.snapshot());
    }
}
