/*
 * Wraps each matched servlet service call in a tracing span: onMethodEnter opens a span unless the
 * current span already belongs to the servlet component, onMethodExit finishes it, and onException
 * marks it as an error. The trace flag in InterceptorContext carries the enter decision to the
 * exit and exception hooks, so a servlet call nested inside another produces only the outer span.
 * No metrics are recorded.
 */
package com.jd.evlerix.plugin.servlet;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;

public class ServletServiceInterceptor implements AroundMethodInterceptor, EnhanceTargetAware, AdvancedMetricPolicy {

    private static final BuiltInComponent COMPONENT = BuiltInComponent.SERVLET;
    /**
     * Starts as the component prefix plus "servlet" until setEnhanceTargetClassName replaces the
     * suffix with the instrumented class name.
     */
    private String operationName = COMPONENT.namePrefix() + "servlet";

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // When a servlet span is already current, tracing is turned off for this call so that exit
        // does not finish the outer span.
        if (!BuiltInComponent.SERVLET.equals(ContextManager.currentSpanComponent())) {
            ContextManager.createSpan(operationName, COMPONENT);
        } else {
            context.setTrace(false);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Only a call that opened a span finishes one; otherwise the enclosing servlet span would
        // be closed early.
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace() && ContextManager.isCollectDetail()) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public MetricProcessor metricProcessor(MetricRegistry metricRegistry) {
        // The no-op processor means this interceptor contributes no metrics of its own.
        return MetricProcessors.NOOP;
    }

    @Override
    public void setEnhanceTargetClassName(String enhanceTargetClassName) {
        this.operationName = COMPONENT.namePrefix() + enhanceTargetClassName;
    }
}
