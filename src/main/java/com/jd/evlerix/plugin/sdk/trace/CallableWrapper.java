/*
 * Wraps a Callable so that its call runs inside a span resumed from a captured trace snapshot.
 * call creates fresh per-call state and runs the enter hook before invoking the wrapped callable.
 * On an Exception it runs the exception hook and rethrows, and it runs the exit hook in every
 * case. A failure inside any hook is only logged, so hook errors do not change what the callable
 * returns or throws.
 */
package com.jd.evlerix.plugin.sdk.trace;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;

import java.util.concurrent.Callable;

public class CallableWrapper<V> extends AsyncWrapper implements Callable<V> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallableWrapper.class);
    private final Callable<V> callable;
    private final String tracingName;


    public static final <V> CallableWrapper<V> create(String tracingName, Callable<V> callable, ContextSnapshot snapshot) {
        return new CallableWrapper<V>(tracingName, callable, snapshot);
    }

    private CallableWrapper(String tracingName, Callable<V> callable, ContextSnapshot snapshot) {
        super(snapshot);
        this.callable = callable;
        // An empty name defaults to the callable's runtime class name plus #call, e.g.
        // com.a.LoadTask#call.
        this.tracingName = StringUtil.isEmpty(tracingName)?
                (callable.getClass().getName()+"#call"): tracingName;
    }

    @Override
    public V call() throws Exception {
        AsyncWrapper.AsyncTracingContext context = this.new AsyncTracingContext();
        try {
            onMethodEnter(context);
        } catch (Throwable throwable) {
            // Enter errors are swallowed so the wrapped callable still runs, with tracing left
            // off.
            LOGGER.warn("Async tracingPoint:{}'s step onMethodEnter error, skip", tracingName(), throwable);
        }

        try {
            return callable.call();
        } catch (Exception ex) {
            // Only Exception subclasses reach this hook. An Error skips it but still passes
            // through the finally block, where the exit hook runs.
            context.setException(ex);
            try {
                onException(context);
            } catch (Throwable throwable) {
                LOGGER.warn("Async tracingPoint:{}'s step onException error, skip", tracingName(), throwable);
            }

            // Rethrows the original exception so the caller sees the same failure it would see
            // without the wrapper.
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
