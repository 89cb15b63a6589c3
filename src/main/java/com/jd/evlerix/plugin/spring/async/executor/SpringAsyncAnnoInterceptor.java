/*
 * Traces methods annotated with Spring's @Async as local spans named after the class and method,
 * for example the prefix followed by "OrderService#send". The decision made on enter is stored in
 * the InterceptorContext trace flag, which onMethodExit and onException read, so they only touch a
 * span that this call created. getMetricTags exposes the tags of the local-span component.
 */
package com.jd.evlerix.plugin.spring.async.executor;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class SpringAsyncAnnoInterceptor implements AroundMethodInterceptor, EnhanceTargetAware, MetricTagResource {
    private static final Component COMPONENT = BuiltInComponent.LOCAL_SPAN;
    /**
     * Holds only the component prefix until setEnhanceTargetClassName appends the class name and
     * "#"; the method name then completes the operation name on each call.
     */
    private String operationNamePrefix = COMPONENT.namePrefix();

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        /**
         * 为 @Async 注解方法创建本地 span, 未创建成功时关闭追踪
         */
        TracingSpan span = null;
        try {
            String operationName = operationNamePrefix + param.getMethod().getName();
            span = ContextManager.createSpan(operationName, COMPONENT);
        } finally {
            if (span == null) {
                context.setTrace(false);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Returning here leaves the enclosing span open when no span was created on enter.
        if (!context.isTrace()) {
            return;
        }
        ContextManager.finishCurrentSpan();
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace() && ContextManager.isCollectDetail()) {
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public void setEnhanceTargetClassName(String enhanceTargetClassName) {
        this.operationNamePrefix = COMPONENT.namePrefix() + enhanceTargetClassName + "#";
    }

    @Override
    public Pair[] getMetricTags() {
        // Delegates to the component, so metrics for these methods carry the LOCAL_SPAN tags.
        return COMPONENT.getMetricTags();
    }
}
