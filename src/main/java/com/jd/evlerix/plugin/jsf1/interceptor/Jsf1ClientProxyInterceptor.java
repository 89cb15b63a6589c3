/*
 * Opens the trace for an outgoing JSF client call. onMethodEnter skips JSF-internal services
 * through the inherited filter, then names the operation after the interface and method. For a
 * synchronous call it opens a span. For an asynchronous call it saves a snapshot in
 * Jsf1AsyncContext instead, so the callback can resume it later. Both paths encode the context
 * carrier into the "evlerix" RPC attachment. onMethodExit and onException act only on the
 * synchronous span. The metric processor reads the alias from the Jsf1ClientInvokeContext attached
 * to the span or snapshot.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.client.ClientProxyInvoker;
import com.jd.jsf.gd.config.ConsumerConfig;
import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.jsf.gd.util.CommonUtils;
import com.jd.jsf.gd.util.RpcContext;
import com.jd.evlerix.plugin.jsf1.Jsf1AsyncContext;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Collections;
import java.util.List;

/**
 * 作用于jsf-client端, 客户端请求的起始拦截器.<p>
 * 用于发起请求时建立Span
 * <p><code>advice = {@link #onMethodEnter(InterceptorParam.MethodInterParam, InterceptorContext)}</code></p>
 */
public class Jsf1ClientProxyInterceptor extends Jsf1BaseInterceptor implements AroundMethodInterceptor, AdvancedSnapshotPolicy, AdvancedMetricPolicy, ProfilerContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jsf1ClientProxyInterceptor.class);

    private static final BuiltInComponent COMPONENT = BuiltInComponent.JSF_CONSUMER;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // The first argument of the proxied invoke method is the outgoing request.
        RequestMessage requestMessage = (RequestMessage)param.getOriginArgs()[0];

        if (filter(requestMessage)) {
            // Internal JSF calls get no span, so the exit and exception hooks skip them.
            context.setTrace(false);
            return;
        }

        Invocation invocationBody = requestMessage.getInvocationBody();
        // A missing alias falls back to "default", so the ALIAS tag and the metric tag still have
        // a value.
        String alias = StringUtil.getOrDefault(invocationBody.getAlias(), "default");
        Jsf1ClientInvokeContext invokeContext = new Jsf1ClientInvokeContext(alias);

        ClientProxyInvoker invoker = (ClientProxyInvoker)param.getOriginObject();
        ConsumerConfig consumerConfig = invoker.getConsumerConfig();

        ContextCarrier carrier = new ContextCarrier();

        // 泛化调用, 获取实际的接口名和方法名. 以便做命名聚合

        boolean generic = consumerConfig.isGeneric();
        // In a generic call the invocation names the generic service itself, so the real interface
        // comes from the consumer config and the real method from the first argument. For example,
        // args[0] = "sayHello" gives prefix + interfaceId + "#sayHello".
        String clazzName = generic?consumerConfig.getInterfaceId():invocationBody.getClazzName();
        String methodName = generic?(String)invocationBody.getArgs()[0]:invocationBody.getMethodName();

        String operationName = StringUtil.append(COMPONENT.namePrefix(), clazzName, "#", methodName);
        // The async flag is looked up per method in the consumer config. Generic calls count as
        // async only when made through "$asyncInvoke".
        boolean async = consumerConfig.getMethodAsync(requestMessage.getMethodName());
        boolean asyncGeneric = generic ? invocationBody.getMethodName().equals("$asyncInvoke") : false;
        //同步调用,重新最新上下文信息
        if (!async && !CommonUtils.isTrue(asyncGeneric)) {
            // This span stays current until onMethodExit finishes it.
            TracingSpan span = ContextManager.createSpan(operationName, COMPONENT);
            if (ContextManager.isCollectDetail()) {
                span.tag("ALIAS", alias);
            }

            // The encoded carrier travels as the RPC attachment "evlerix". The invoke context is
            // set on the active span only when injection succeeds, so only then can metrics see
            // the alias.
            if (ContextManager.inject(carrier)) {
                RpcContext.getContext().setAttachment("evlerix", carrier.encode2Bytes());
                ContextManager.getContext().setActiveSpanAttribute(invokeContext);
            }
        }else{//异步则保存调用快照
            // No span is opened on this path, so tracing is turned off and onMethodExit and
            // onException do nothing.
            context.setTrace(false);
            // No snapshot when nothing is traced or the operation id is not yet available.
            ContextSnapshot snapshot = ContextManager.snapshot(operationName, COMPONENT);
            // The invoke context rides on the snapshot, so the alias is still there when the
            // snapshot is resumed. The snapshot is stored only after the carrier has been
            // injected.
            if (snapshot != null && ContextManager.inject(carrier, snapshot.setAttachment(invokeContext))) {
                RpcContext.getContext().setAttachment("evlerix", carrier.encode2Bytes());
                Jsf1AsyncContext.getContext().setSnapshot(snapshot);
            }
        }

    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()){
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            ContextManager.currentSpan().error()
                    .log("ex", context.getException());
        }
    }
    /**
     * Null until setProfilerContext runs. Both snapshotProcessors and metricProcessor read it, so
     * it has to be set before either is called.
     */
    private ProfilerContext profilerContext;
    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        return Collections.singletonList(TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;

    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // Tags client metrics with the alias taken from each span's Jsf1ClientInvokeContext.
        return new Jsf1ClientTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }
}
