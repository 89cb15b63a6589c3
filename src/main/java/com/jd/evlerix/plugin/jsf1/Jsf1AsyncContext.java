/*
 * Keeps one ContextSnapshot slot per thread, created lazily by the ThreadLocal, so code running
 * later on the same thread can pick up a stored tracing snapshot.
 */
package com.jd.evlerix.plugin.jsf1;

import com.jd.evlerix.plugin.common.BaseAsyncContext;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;

public class Jsf1AsyncContext extends BaseAsyncContext {

    private static final ThreadLocal<Jsf1AsyncContext> threadlocal = new ThreadLocal<Jsf1AsyncContext>() {
        @Override
        protected synchronized Jsf1AsyncContext initialValue() {
            return new Jsf1AsyncContext();
        }
    };

    public static Jsf1AsyncContext getContext() {
        return threadlocal.get();
    }

    private ContextSnapshot snapshot;

    public ContextSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Returns the snapshot and clears the slot, so a second take gets null until setSnapshot runs
     * again; getSnapshot reads without clearing.
     */
    public ContextSnapshot takeSnapshot() {
        ContextSnapshot ret = snapshot;
        snapshot = null;
        return ret;
    }

    /**
     * Returns this so a call can chain, e.g. getContext().setSnapshot(s).
     */
    public Jsf1AsyncContext setSnapshot(ContextSnapshot snapshot) {
        this.snapshot = snapshot;
        return this;
    }

}
