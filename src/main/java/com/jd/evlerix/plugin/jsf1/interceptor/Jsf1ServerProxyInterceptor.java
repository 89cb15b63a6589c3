/*
 * Wraps the JSF1 provider's handling of a request. On entry it builds a span named after the
 * called class and method, continuing the caller's trace from the carrier attachment, and attaches
 * a Jsf1ServerInvokeContext for metric tags. On exit it stores the current tracing node on the
 * result and finishes the span. When detail is collected, a tracing node kept on the invocation is
 * re-parented into the current trace and reported on its own. The profiler context given through
 * setProfilerContext feeds the snapshot and metric processors, so it must be set before they are
 * built.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.evlerix.profiler.common.codec.CarrierCodec;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingNodeContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TopologySnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Arrays;
import java.util.List;

/**
 * <p> bind Provider context</p >
 *
 */
public class Jsf1ServerProxyInterceptor extends Jsf1BaseInterceptor implements AroundMethodInterceptor,
        ProfilerContextAware, AdvancedMetricPolicy, AdvancedSnapshotPolicy {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf1ServerProxyInterceptor.class);

    private static final BuiltInComponent COMPONENT = BuiltInComponent.JSF_PROVIDER;
    private static final String PROVIDER_FQON_TAG = COMPONENT.namePrefix() + "<ON>";
    private ProfilerContext profilerContext;

    /**
     * Opens the provider span from the incoming request, continuing the caller's trace from the
     * "evlerix" attachment.
     */
    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        // The first argument must be a RequestMessage, whose invocation body holds the target
        // names and attachments.
        RequestMessage requestMessage = (RequestMessage) param.getOriginArgs(0);
        Invocation invocationBody = requestMessage.getInvocationBody();
        // A missing alias or app name falls back to "default" or "unknown", so the metric tags
        // still get a value when these attachments are absent.
        String alias = StringUtil.getOrDefault(invocationBody.getAlias(), "default");
        String jsfAppName = StringUtil.getOrDefault((String) invocationBody.getAttachment("_appName"), "unknown");
        Jsf1ServerInvokeContext invokeContext = new Jsf1ServerInvokeContext(alias, jsfAppName);

        // Must run before createSpan: it may remove the "evlerix" attachment, and the span is
        // built from that carrier.
        handleInvocationWithoutPfMiddleService(invocationBody);

        String operationName = StringUtil.append(COMPONENT.namePrefix(), invocationBody.getClazzName(), "#", invocationBody.getMethodName());
        // The caller's trace context comes from the "evlerix" attachment bytes, read only after
        // the app id check above.
        TracingSpan span = ContextManager.createSpan(operationName, COMPONENT, (byte[]) invocationBody.getAttachment("evlerix"), CarrierCodec.NOOP_CONVERTER);
        if (ContextManager.isCollectDetail()) {
            span.tag("ALIAS", alias);
        }
        // Set on the span that is now active, so Jsf1ServerTagMetricProcessor can read the alias
        // and app name as tags.
        ContextManager.getContext().setActiveSpanAttribute(invokeContext);

        // 执行完成不向 Span 中上报数据, 以隐藏该方法, 单独上报一个 Span 节点在此
        if (ContextManager.isCollectDetail()
                && invocationBody instanceof ExtendedOriginClass) {
            // A tracing node may have been stored on the invocation earlier. Here it gets the
            // current node's trace id, father node, report flag and upstream carrier, so it joins
            // the same trace.
            TracingNodeContext delayFinishTracingNode = (TracingNodeContext) ExtendedOriginClass.Tools.takeField(invocationBody);

            if (delayFinishTracingNode != null) {
                TracingNodeContext currentTracingNode = ContextManager.getContext().currentTracingNode();
                delayFinishTracingNode.setTraceId(currentTracingNode.getTraceId());
                delayFinishTracingNode.setFatherNodeId(currentTracingNode.getFatherNodeId());
                delayFinishTracingNode.setReport(currentTracingNode.isReport());
                delayFinishTracingNode.setUpstreamCarrier(currentTracingNode.getUpstreamCarrier());

                // The node must hold at least one span. Its first span is hung under the provider
                // span's father, which makes it a sibling of the provider span.
                TracingSpanContext firstSpan = (TracingSpanContext) delayFinishTracingNode.getSpans().get(0);
                firstSpan.setFatherSpanId(span.getFatherSpanId());
                firstSpan.tag("@FQON", PROVIDER_FQON_TAG);

                // Reported immediately rather than when the span finishes.
                ContextManager.getContext().report(delayFinishTracingNode);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        Object result = context.getOriginResult();
        // The node is read before finishCurrentSpan, while the provider span's node is still
        // current.
        ExtendedOriginClass.Tools.trySetField(result, ContextManager.getContext().currentTracingNode());
        ContextManager.finishCurrentSpan();
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        // Marks the current span as failed and logs the exception under "ex".
        ContextManager.currentSpan().error().log("ex", context.getException());
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        // Both processors are built from profilerContext, which is null until setProfilerContext
        // runs.
        return Arrays.asList(
                TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // Adds the ALIAS and FAPP tags to the upstream metric tags for the provider component.
        return new Jsf1ServerTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {

        this.profilerContext = profilerContext;
    }

    /**
     * The "evlerix" attachment is removed only when both "_appId" and "ck_appId" are present and
     * differ; if either is missing, the carrier is kept.
     */
    private void handleInvocationWithoutPfMiddleService(Invocation invocation){
        // For example, "_appId"="a" with "ck_appId"="b" drops the carrier, while "a" with "a", or
        // a missing "ck_appId", keeps it.
        String jsfAppId = (String) invocation.getAttachment("_appId");
        if(jsfAppId!=null){
            String pfCheckerAppId = (String) invocation.getAttachment("ck_appId");
            if(pfCheckerAppId!=null){
                if(!jsfAppId.equals(pfCheckerAppId)){
                    //如果appId不相等，那么说明没有PfMiddleware，删除jsfHeader的pfinder项防止混乱
                    invocation.getAttachments().remove("evlerix");
                }
            }
        }
    }
}
