/*
 * Wraps the future that the consumer filter returns for asynchronous calls, so completion
 * callbacks registered through whenComplete or whenCompleteAsync run under a span resumed from the
 * call's snapshot. Each wrapped callback pushes the callback interceptor context and resumes the
 * snapshot as a span named after the operation with "(FutureCallback)" appended. It then runs the
 * caller's action, records any exception the action throws, finishes the span and pops the
 * context. Other CompletableFuture methods are inherited unchanged, and their functions run
 * without this wrapping. The nested CallbackInterceptorContext supplies the default JSF consumer
 * metric processor and no snapshot processors for these callback spans.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

import com.jd.jsf.Result;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

/**
 * JSF2 CompletableFuture
 */
class Jsf2ConsumerFuture extends CompletableFuture<Result> {
    private final static Logger LOGGER = LoggerFactory.getLogger(Jsf2ConsumerFuture.class);

    public final static String JSF_PACKAGE_PREFIX = "com.jd.jsf.";
    /**
     * Shared by every callback registered on this future, so each callback gets its own span
     * resumed from the same point.
     */
    private final ContextSnapshot snapshot;
    private final InterceptorContext interceptorContext;
    private final Jsf2ConsumerInvokeContext invokeContext;

    /**
     * Package-private; the consumer filter builds it with its callback interceptor context and the
     * invoke context holding the target alias.
     */
    Jsf2ConsumerFuture(ContextSnapshot snapshot, InterceptorContext interceptorContext, Jsf2ConsumerInvokeContext invokeContext) {
        this.snapshot = snapshot;
        this.interceptorContext = interceptorContext;
        this.invokeContext = invokeContext;
    }

    @Override
    public CompletableFuture<Result> whenComplete(BiConsumer<? super Result, ? super Throwable> action) {
        // The future returned by super is a plain CompletableFuture, so callbacks chained onto it
        // are not wrapped again.
        return super.whenComplete(warpCompleteConsumer(action));
    }

    @Override
    public CompletableFuture<Result> whenCompleteAsync(BiConsumer<? super Result, ? super Throwable> action) {
        return super.whenCompleteAsync(warpCompleteConsumer(action));
    }

    @Override
    public CompletableFuture<Result> whenCompleteAsync(BiConsumer<? super Result, ? super Throwable> action, Executor executor) {
        return super.whenCompleteAsync(warpCompleteConsumer(action), executor);
    }

    /**
     * Only builds the wrapper; the snapshot is resumed when the action runs, not when it is
     * registered.
     */
    BiConsumer<? super Result, ? super Throwable> warpCompleteConsumer(BiConsumer<? super Result, ? super Throwable> action) {
        return (result, throwable) -> {
            TracingSpan span = null;
            try {
                ContextManager.getContext().pushInterceptor(interceptorContext);
            } catch (Throwable t) {
                // Without a pushed context the action still runs, untraced, so the caller's
                // callback is never skipped.
                LOGGER.error("push interceptor context error. trace ignored.", t);
                action.accept(result, throwable);
                return;
            }
            try {
                // For example, an operation named X gives a callback span named
                // "X(FutureCallback)", tagged with the same alias as the call span when detail is
                // collected.
                span = ContextManager.resume(snapshot, snapshot.getOperationName() + "(FutureCallback)", snapshot.getComponent());
                if (ContextManager.isCollectDetail()) {
                    span.tag("ALIAS", invokeContext.getTargetAlias());
                }
            } catch (Throwable e) {
                // On failure span stays null and the action runs without a span.
                LOGGER.warn("resume jsf2-consumer async snapshot for future-callback fault.", e);
            }

            try {
                action.accept(result, throwable);
            } catch (Throwable e) {
                if (span != null) {
                    try {
                        span.error().log("ex", e);
                    } catch (Exception ex) {
                        LOGGER.warn("record jsf2-consumer throwable to span log for future-callback fault.", ex);
                    }
                }
                // Rethrown after logging, so CompletableFuture still sees the action's failure and
                // passes it to the future that whenComplete returned.
                throw e;
            } finally {
                // The span is finished before the pop, as in the filter's callback, and each step
                // logs its own failure so one failure cannot stop the other step.
                if (span != null) {
                    try {
                        ContextManager.finishCurrentSpan();
                    } catch (Throwable th) {
                        LOGGER.error("finish jsf2-consumer async span for future-callback error.", th);
                    }
                }

                try {
                    ContextManager.getContext().popInterceptor();
                } catch (Throwable e) {
                    LOGGER.error("pop interceptor context error. trace ignored.", e);
                }
            }
        };
    }

    /**
     * Interceptor context for callback spans, with no alias tagging, only the default metric
     * processor for the JSF consumer component.
     */
    static class CallbackInterceptorContext implements InterceptorContext.Mixed<CallbackInterceptorContext> {
        private final ProfilerContext profilerContext;
        private final InterceptorClassLoader classLoader;
        private MetricProcessor metricProcessor;

        CallbackInterceptorContext(ProfilerContext profilerContext, InterceptorClassLoader classLoader) {
            this.profilerContext = profilerContext;
            this.classLoader = classLoader;
            MetricRegistry metricRegistry = profilerContext.getService(MetricRegistry.class);
            this.metricProcessor = new MetricProcessors.DefaultMetricProcessor(metricRegistry, BuiltInComponent.JSF_CONSUMER);
        }

        @Override
        public CallbackInterceptorContext getInterceptor() {
            return this;
        }

        @Override
        public MetricProcessor getMetricProcessor() {
            return metricProcessor;
        }

        @Override
        public List<SnapshotProcessor> getSnapshotProcessors() {
            // Callback spans run no snapshot processors, unlike the filter's trace-path processor.
            return Collections.emptyList();
        }

        @Override
        public InterceptorClassLoader getClassLoader() {
            return classLoader;
        }
    }

}
