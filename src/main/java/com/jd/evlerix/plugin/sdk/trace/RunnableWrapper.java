/*
 * Wraps a Runnable so that its run executes inside a span resumed from a captured trace snapshot,
 * following the base class's enter, exception and exit hooks. Every hook call is wrapped in a
 * catch of Throwable and only logged, so hook errors never replace the task's own outcome.
 */
package com.jd.evlerix.plugin.sdk.trace;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;

public class RunnableWrapper extends AsyncWrapper implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RunnableWrapper.class);
    private final Runnable runnable;
    private final String tracingName;

    public static final RunnableWrapper create(String tracingName, Runnable runnable, ContextSnapshot snapshot) {
        return new RunnableWrapper(tracingName, runnable, snapshot);
    }

    private RunnableWrapper(String tracingName, Runnable runnable, ContextSnapshot snapshot) {
        super(snapshot);
        this.runnable = runnable;
        // An empty name defaults to the runnable's runtime class name plus #run, e.g.
        // com.a.Job#run.
        this.tracingName = StringUtil.isEmpty(tracingName)?
                (runnable.getClass().getName()+"#run"): tracingName;
    }

    @Override
    public void run() {
        // A new context per run keeps the tracing flag separate when the same wrapper runs more
        // than once or on several threads at the same time.
        AsyncWrapper.AsyncTracingContext context = this.new AsyncTracingContext();
        try {
            onMethodEnter(context);
        } catch (Throwable throwable) {
            LOGGER.warn("Async tracingPoint:{}'s step onMethodEnter error, skip", tracingName(), throwable);
        }

        try {
            runnable.run();
        } catch (RuntimeException ex) {
            context.setException(ex);
            try {
                onException(context);
            } catch (Throwable throwable) {
                LOGGER.warn("Async tracingPoint:{}'s step onException error, skip", tracingName(), throwable);
            }

            // Rethrows the same exception so the thread or executor running this task sees the
            // original failure.
            throw ex;
        } finally {
            try {
                onMethodExit(context);
            } catch (Throwable throwable) {
                LOGGER.warn("Async tracingPoint:{}'s step onMethodExit error, skip", tracingName(), throwable);
            }
        }
    }

    @Override
    protected String tracingName() {
        return tracingName;
    }
}
