/*
 * Traces outgoing JSF consumer calls, choosing a path by the per-thread async flag that
 * Jsf2ConsumerInvokeHandlerInterceptor writes into Jsf2ConsumerTracingContext. For synchronous
 * calls the filter pushes itself as interceptor context, injects the current trace into an
 * "evlerix" attachment and pops again; it opens no span of its own, because the handler
 * interceptor creates the span. For asynchronous calls it captures a snapshot, injects it and
 * returns a Jsf2ConsumerFuture. That future is completed from the invoker's future after a span
 * resumed from the snapshot has recorded the outcome. Registry-service calls bypass tracing, and
 * each successful push of an interceptor context is followed by a pop in a finally block.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

import com.jd.jsf.Invoker;
import com.jd.jsf.Result;
import com.jd.jsf.context.GlobalContext;
import com.jd.jsf.filter.ConsumerFilter;
import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;
import com.jd.laf.extension.Extension;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.common.util.SystemClock;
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
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@Extension(value = "pf-trace-consumer", order = -110)
public class Jsf2ConsumerFilter implements ConsumerFilter, InterceptorContext.Mixed<Jsf2ConsumerFilter> {
    private final static Logger LOGGER = LoggerFactory.getLogger(Jsf2ConsumerFilter.class);
    private final static Component COMPONENT = BuiltInComponent.JSF_CONSUMER;
    private final ProfilerContext profilerContext;
    private final InterceptorClassLoader classLoader;

    /**
     * Handed to each Jsf2ConsumerFuture, so callbacks the caller registers are traced with the
     * default JSF consumer metric processor and no snapshot processors.
     */
    private InterceptorContext callbackInterceptorContext;
    /**
     * Tags metrics with the target alias stored as the active span attribute; it is used while
     * this filter is the pushed interceptor context.
     */
    private MetricProcessor metricProcessor;
    private List<SnapshotProcessor> snapshotProcessors;

    /**
     * Each metric processor is built from the MetricRegistry service looked up from
     * profilerContext; the callback context does its own lookup.
     */
    public Jsf2ConsumerFilter(ProfilerContext profilerContext, InterceptorClassLoader classLoader) {
        this.profilerContext = profilerContext;
        this.classLoader = classLoader;
        this.callbackInterceptorContext = new Jsf2ConsumerFuture.CallbackInterceptorContext(profilerContext, classLoader);

        MetricRegistry metricRegistry = profilerContext.getService(MetricRegistry.class);
        this.metricProcessor = new Jsf2ConsumerTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
        // A single trace-path snapshot processor in the immutable list that
        // Collections.singletonList returns.
        this.snapshotProcessors = Collections.singletonList(TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    public int type() {
        return 2;
    }

    /**
     * Returns the invoker's own future for untraced and synchronous calls, and a
     * Jsf2ConsumerFuture for traced asynchronous calls.
     */
    public CompletableFuture<Result> invoke(Invoker invoker, RequestMessage<Invocation> request) {
        Invocation invocation = request.getPayLoad();
        String interfaceName = invocation.getClassName();
        String methodName = invocation.getMethodName();
        // Registry-service calls go straight through with no attachment and no span.
        if (Jsf2InnerServiceChecker.check(interfaceName, methodName)) {
            return invoker.invoke(request);
        }

        // For example, interface com.x.Foo and method bar give the component prefix followed by
        // "com.x.Foo#bar"; the handler interceptor builds names the same way, so both paths name
        // spans alike.
        String operationName = COMPONENT.namePrefix() + interfaceName + "#" + methodName;
        ContextCarrier contextCarrier = new ContextCarrier();

        // The flag defaults to true on a thread where the handler interceptor has never run, so
        // such calls take the asynchronous path below; it keeps the last value set on this thread.
        if (!Jsf2ConsumerTracingContext.getContext().isAsync()) {
            try {
                ContextManager.getContext().pushInterceptor(this);

                // The encoded carrier is attached only when inject reports success.
                if (ContextManager.inject(contextCarrier)) {
                    invocation.addAttachment("evlerix", contextCarrier.encode2Bytes());
                }
            } catch (Throwable t) {
                // A tracing failure never blocks the call: the return expression sends the request
                // first, and the finally block then pops the context.
                LOGGER.error("push interceptor context error. trace ignored.", t);
                return invoker.invoke(request);
            } finally {
                try {
                    ContextManager.getContext().popInterceptor();
                } catch (Throwable th) {
                    LOGGER.error("pop interceptor context error. trace ignored.", th);
                }
            }
            // Sent after the pop, so the invocation itself runs outside this filter's interceptor
            // context.
            return invoker.invoke(request);
        }

        // The snapshot captures the calling thread's trace, so the completion callback, which may
        // run on another thread, can resume it.
        ContextSnapshot snapshot = ContextManager.snapshot(operationName, COMPONENT);
        // If the snapshot cannot be injected, control falls through to a plain, untraced invoke at
        // the end.
        if (ContextManager.inject(contextCarrier, snapshot)) {
            // Taken before sending, so the resumed span's start covers the whole remote call
            // rather than the moment the response arrives.
            long startNano = SystemClock.nanoTime();
            String targetAlias = StringUtil.getOrDefault(invocation.getAlias(), "default");
            Jsf2ConsumerInvokeContext invokeContext = new Jsf2ConsumerInvokeContext(targetAlias);

            invocation.addAttachment("evlerix", contextCarrier.encode2Bytes());
            // Also attaches the application id taken from GlobalContext under "ck_appId".
            invocation.addAttachment("ck_appId", GlobalContext.get("appId"));
            // Returned to the caller at once; it is completed only from the callback below.
            Jsf2ConsumerFuture csf = new Jsf2ConsumerFuture(snapshot, callbackInterceptorContext, invokeContext);
            InterceptorContext interceptorContext = this;
            // Runs when the invoker's future completes, on whichever thread completes it.
            invoker.invoke(request).whenComplete((result, throwable) -> {
                TracingSpan span = null;
                try {
                    ContextManager.getContext().pushInterceptor(interceptorContext);
                } catch (Throwable t) {
                    LOGGER.error("push interceptor context error. trace ignored.", t);
                    // If the context cannot be pushed, the outcome is still forwarded so the
                    // caller's future never hangs, but nothing is traced.
                    if (throwable != null) {
                        csf.completeExceptionally(throwable);
                    } else {
                        csf.complete(result);
                    }
                    return;
                }
                try {
                    // Resumes the snapshot as the current span, backdated to startNano; the invoke
                    // context becomes its attribute, which Jsf2ConsumerTagMetricProcessor reads
                    // for the ALIAS tag.
                    span = ContextManager.resume(snapshot, snapshot.getOperationName(), snapshot.getComponent()).setStartNano(startNano);
                    ContextManager.getContext().setActiveSpanAttribute(invokeContext);
                    if (ContextManager.isCollectDetail()) {
                        span.tag("ALIAS", invokeContext.getTargetAlias());
                    }
                } catch (Throwable e) {
                    // A resume failure leaves span null, so error logging and finishing are
                    // skipped but csf is still completed.
                    LOGGER.warn("resume jsf2-consumer async snapshot fault.", e);
                }

                try {
                    if (throwable != null) {
                        if (span != null) {
                            try {
                                span.error().log("ex", throwable);
                            } catch (Throwable e) {
                                LOGGER.warn("record jsf2-consumer throwable to span log fault.", e);
                            }
                        }
                        csf.completeExceptionally(throwable);
                    } else {
                        // A normal completion can still carry a remote exception inside the
                        // Result; it is logged on the span and the Result is passed on unchanged.
                        if (span != null && result.isException()) {
                            try {
                                span.error().log("ex", result.getException());
                            } catch (Throwable e) {
                                LOGGER.warn("record jsf2-consumer throwable to span log fault.", e);
                            }
                        }
                        // Dependents registered on csf with the non-async whenComplete run inside
                        // this call on this thread, before the span is finished below.
                        csf.complete(result);
                    }
                } finally {
                    // The span is finished before the interceptor context is popped; the pop
                    // always runs, matching the successful push above.
                    if (span != null) {
                        try {
                            ContextManager.finishCurrentSpan();
                        } catch (Throwable e) {
                            LOGGER.error("finish jsf2-consumer async span error.", e);
                        }
                    }
                    try {
                        ContextManager.getContext().popInterceptor();
                    } catch (Throwable t) {
                        LOGGER.error("pop interceptor context error. trace ignored.", t);
                    }
                }
            });
            return csf;
        }
        return invoker.invoke(request);
    }

    @Override
    public Jsf2ConsumerFilter getInterceptor() {
        return this;
    }

    @Override
    public MetricProcessor getMetricProcessor() {
        return metricProcessor;
    }

    @Override
    public List<SnapshotProcessor> getSnapshotProcessors() {
        return snapshotProcessors;
    }

    @Override
    public InterceptorClassLoader getClassLoader() {
        return classLoader;
    }
}
