/*
 * Traces each incoming JSF provider call as a span and feeds its metrics and snapshots. invoke
 * first drops the carrier attachment when the caller's app ids disagree. It then pushes this
 * filter as the current interceptor and opens a span from the carrier, named after the service
 * class and method. It stores a Jsf2ProviderInvokeContext as the span attribute, which
 * Jsf2ProviderTagMetricProcessor later reads. The downstream invoker then runs, a throwable it
 * throws is logged on the span, and the span is finished before the interceptor is popped. Any
 * tracing failure is logged and does not stop the call itself.
 */
package com.jd.evlerix.plugin.jsf2.provider;

import com.jd.jsf.Invoker;
import com.jd.jsf.Result;
import com.jd.jsf.filter.ProviderFilter;
import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;
import com.jd.laf.extension.Extension;
import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.load.InterceptorClassLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TopologySnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@Extension(value = "pf-trace-provider", order = -110)
public class Jsf2ProviderFilter implements ProviderFilter, InterceptorContext.Mixed<Jsf2ProviderFilter> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf2ProviderFilter.class);

    /**
     * Supplies the operation-name prefix used in invoke and the static tags handed to the metric
     * processor.
     */
    private static final Component COMPONENT = BuiltInComponent.JSF_PROVIDER;

    private final ProfilerContext profilerContext;
    private final InterceptorClassLoader classLoader;
    private final MetricProcessor metricProcessor;
    /**
     * Assigned once in the constructor; Arrays.asList yields a fixed-size list, so add or remove
     * on it throws.
     */
    private List<SnapshotProcessor> snapshotProcessors;

    public Jsf2ProviderFilter(ProfilerContext profilerContext, InterceptorClassLoader classLoader) {
        this.profilerContext = profilerContext;
        this.classLoader = classLoader;

        MetricRegistry metricRegistry = profilerContext.getService(MetricRegistry.class);
        this.metricProcessor = new Jsf2ProviderTagMetricProcessor(
                metricRegistry, this.profilerContext, COMPONENT);

        snapshotProcessors = Arrays.asList(
                TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext)
        );
    }

    public int type() {
        return 2;
    }

    public CompletableFuture<Result> invoke(Invoker invoker, RequestMessage<Invocation> request) {
        Invocation payLoad = request.getPayLoad();

        // Must run before createSpan, because it may strip the "evlerix" carrier read below.
        handleInvocationWithoutPfMiddleService(payLoad);

        // Stays null if span creation fails, which skips error recording and finishing below while
        // the pop still runs.
        TracingSpan span = null;
        // If the push fails, the call goes through untraced and returns here, so no pop is
        // attempted for a push that never happened.
        try {
            ContextManager.getContext().pushInterceptor(this);
        } catch (Throwable e) {
            LOGGER.error("push interceptor context error. trace ignored.", e);
            return invoker.invoke(request);
        }
        try {
            // StringUtil.getOrDefault supplies "default" and "unknown" as fallbacks, so the metric
            // tags read later still get a value.
            String alias = StringUtil.getOrDefault(payLoad.getAlias(), "default");
            String jsfAppName = StringUtil.getOrDefault(
                    (String) payLoad.getAttachment(".appName"),
                    "unknown");
            Jsf2ProviderInvokeContext invokeContext = new Jsf2ProviderInvokeContext(alias, jsfAppName);

            // For example, class com.a.OrderService and method query give the component prefix
            // followed by com.a.OrderService#query.
            String operationName = COMPONENT.namePrefix()
                    + payLoad.getClassName()
                    + "#"
                    + payLoad.getMethodName();
            // May be null when the caller sent no carrier or it was removed above; it is passed to
            // createSpan as is.
            byte[] carrier = (byte[]) payLoad.getAttachment("evlerix");
            span = ContextManager.createSpan(
                    operationName, COMPONENT, carrier, CarrierCodec.NOOP_CONVERTER);

            ContextManager.getContext().setActiveSpanAttribute(invokeContext);
            // The ALIAS span tag is written only when detail collection is on; metrics get the
            // alias from the invoke context either way.
            if (ContextManager.isCollectDetail()) {
                span.tag("ALIAS", alias);
            }
        } catch (Throwable e) {
            // If the failure came after createSpan returned, span is already set and will still be
            // finished in the finally block.
            LOGGER.warn("create jsf2-provider span fault.", e);
        }
        try {
            return invoker.invoke(request);
        } catch (Throwable e) {
            // Only throwables thrown synchronously by invoker.invoke reach here; a returned future
            // that completes exceptionally is not seen.
            if (span != null) {
                try {
                    span.error().log("ex", e);
                } catch (Exception ex) {
                    LOGGER.warn("record jsf2-provider throwable to span fault.", ex);
                }
            }
            // Rethrown unchanged so the caller sees the original failure.
            throw e;
        } finally {
            // Runs as soon as invoker.invoke returns, which can be before the returned future
            // completes.
            if (span != null) {
                try {
                    ContextManager.finishCurrentSpan();
                } catch (Throwable e) {
                    LOGGER.error("finish jsf2-provider span error.", e);
                }
            }
            // Always attempted, since reaching this point means the push succeeded; this keeps
            // pushes and pops paired.
            try {
                ContextManager.getContext().popInterceptor();
            } catch (Throwable e) {
                LOGGER.error("pop interceptor context error. trace ignored.", e);
            }
        }
    }

    /**
     * These accessors serve InterceptorContext.Mixed and return the instances fixed at
     * construction.
     */
    @Override
    public Jsf2ProviderFilter getInterceptor() {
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

    /**
     * 处理未接入全链路中间服务的JSF2消费端应用发来的跟踪隐式传参
     */
    private void handleInvocationWithoutPfMiddleService(Invocation invocation) {
        // _appId is preferred and .appId is the fallback; with neither present the carrier is
        // kept.
        String jsfAppId = (String) invocation.getAttachment("_appId");
        if (jsfAppId == null) {
            jsfAppId = (String) invocation.getAttachment(".appId");
            if (jsfAppId == null) {
                return;
            }
        }

        String pfCheckerAppId = (String) invocation.getAttachment("ck_appId");
        // The carrier is removed only when ck_appId is present and differs: _appId a1 with
        // ck_appId a2 strips it, while a1 with a1, or no ck_appId at all, keeps it.
        if (pfCheckerAppId != null && !jsfAppId.equals(pfCheckerAppId)) {
            invocation.getAttachments().remove("evlerix");
        }
    }
}
