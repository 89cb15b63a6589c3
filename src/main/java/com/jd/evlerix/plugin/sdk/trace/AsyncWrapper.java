/*
 * Base for tasks that continue a trace on another thread. onMethodEnter resumes the captured
 * snapshot as a custom span and records in the per-run context whether a real span resulted.
 * onException and onMethodExit act only when it did: the first logs the exception on the current
 * span and the second finishes that span. Subclasses supply the span name.
 */
package com.jd.evlerix.plugin.sdk.trace;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;

public abstract class AsyncWrapper {
    private ContextSnapshot snapshot;

    protected AsyncWrapper(ContextSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * A null snapshot, or a resume that returns the no-op span context, leaves tracing off, so the
     * later hooks touch no span.
     */
    protected void onMethodEnter(AsyncTracingContext context) {
        if (snapshot != null && TracingSpanContext.noopInstance() !=
                ContextManager.resume(snapshot, tracingName(), BuiltInComponent.CUSTOM_SPAN)) {
            context.setTracing(true);
        }
    }

    protected void onMethodExit(AsyncTracingContext context) {
        if (context.isTracing()) {
            ContextManager.finishCurrentSpan();
        }
    }

    /**
     * Reads the exception the subclass stored in the context before calling this hook.
     */
    protected void onException(AsyncTracingContext context) {
        if (context.isTracing()) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    protected abstract String tracingName();

    /**
     * Per-run state. The subclasses create a fresh instance on every run, so repeated or
     * concurrent runs of one wrapper keep separate flags.
     */
    class AsyncTracingContext {
        private boolean isTracing = false;
        private Exception exception;

        public Exception getException() {
            return exception;
        }

        public AsyncTracingContext setException(Exception exception) {
            this.exception = exception;
            return this;
        }

        public boolean isTracing() {
            return isTracing;
        }

        public AsyncTracingContext setTracing(boolean tracing) {
            isTracing = tracing;
            return this;
        }
    }
}
