/*
 * Opens a tracing span around each intercepted fastjson call and closes it when the call returns.
 * A span is created only when detail collection is on and the current span does not already belong
 * to the fastjson component. As a result, a fastjson call made from inside another traced fastjson
 * call gets no span of its own. Otherwise the context is marked as not traced, so exit has nothing
 * to close.
 */
package com.jd.evlerix.plugin.fastjson.v1x;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;

public class FastJsonInterceptor implements AroundMethodInterceptor, AdvancedMetricPolicy {

    private static final BuiltInComponent COMPONENT = BuiltInComponent.FASTJSON;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // The component check stops nested spans: if an intercepted method calls another
        // intercepted one, only the outermost call gets a span.
        if (ContextManager.isCollectDetail() && ContextManager.currentSpanComponent() != COMPONENT) {
            // The span name is the component prefix followed by the bare method name, for example
            // the prefix plus "parseObject"; overloads share a name.
            String operationName = COMPONENT.namePrefix() + param.getMethod().getName();
            ContextManager.createSpan(operationName, COMPONENT);
            return;
        }
        // Reached only when no span was opened, so exit must not finish someone else's span.
        context.setTrace(false);
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Finishes the span only if enter left tracing on, which keeps create and finish calls
        // paired.
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // No metrics are collected for this component; only spans are produced.
        return MetricProcessors.NOOP;
    }
}
