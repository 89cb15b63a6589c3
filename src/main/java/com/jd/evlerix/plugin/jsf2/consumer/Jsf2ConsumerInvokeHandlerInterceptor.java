/*
 * Opens the span for synchronous JSF consumer invocations and records, in the per-thread
 * Jsf2ConsumerTracingContext, whether each call is asynchronous so the consumer filter can read
 * it. onMethodEnter creates the span and sets the alias invoke context as its attribute.
 * onException logs the intercepted exception on that span, and onMethodExit finishes it; both act
 * only when enter marked the call as traced. Asynchronous calls and registry-service calls get no
 * span here. Metrics come from a Jsf2ConsumerTagMetricProcessor built with the profiler context
 * supplied through setProfilerContext.
 */
package com.jd.evlerix.plugin.jsf2.consumer;

import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;

/**
 * JSF2 Consumer Span
 */
public class Jsf2ConsumerInvokeHandlerInterceptor implements AroundMethodInterceptor, AdvancedMetricPolicy, ProfilerContextAware {
    private final static Logger LOGGER = LoggerFactory.getLogger(Jsf2ConsumerInvokeHandlerInterceptor.class);
    private final static Component COMPONENT = BuiltInComponent.JSF_CONSUMER;

    private ProfilerContext profilerContext;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        TracingSpan span = null;
        try {
            // The third original argument is the async flag and the second is the request; the
            // flag is stored before the async and registry checks, so the filter sees this call's
            // mode even when no span is opened here.
            boolean async = (boolean) param.getOriginArgs(2);
            Jsf2ConsumerTracingContext.getContext().setAsync(async);
            if (async) {//异步调用由其他Filter处理
                return;
            }
            RequestMessage<Invocation> request = (RequestMessage<Invocation>) param.getOriginArgs(1);
            Invocation invocation = request.getPayLoad();
            String interfaceName = invocation.getClassName();
            String methodName = invocation.getMethodName();
            if (Jsf2InnerServiceChecker.check(interfaceName, methodName)) {
                return;
            }

            String targetAlias = StringUtil.getOrDefault(invocation.getAlias(), "default");
            Jsf2ConsumerInvokeContext invokeContext = new Jsf2ConsumerInvokeContext(targetAlias);

            String operationName = COMPONENT.namePrefix() + interfaceName + "#" + methodName;
            span = ContextManager.createSpan(operationName, COMPONENT);
            ContextManager.getContext().setActiveSpanAttribute(invokeContext);
            if (ContextManager.isCollectDetail()) {
                span.tag("ALIAS", targetAlias);
            }
        } catch (Throwable e) {
            LOGGER.warn("tracing Jsf2 ConsumerInvokeHandler error.", e);
        } finally {
            // Trace is true only if createSpan returned a span, so the exit and exception hooks do
            // nothing for async, registry or failed calls.
            context.setTrace(span != null);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!context.isTrace()) {
            return;
        }
        ContextManager.finishCurrentSpan();
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!context.isTrace()) {
            return;
        }
        // Marks the span opened at enter as errored, with the intercepted exception as its log.
        ContextManager.currentSpan().error().log("ex", context.getException());
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // setProfilerContext must run before this, because the processor's constructor looks up
        // IdGenerateService from profilerContext.
        return new Jsf2ConsumerTagMetricProcessor(metricRegistry, profilerContext, COMPONENT);
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
    }
}
