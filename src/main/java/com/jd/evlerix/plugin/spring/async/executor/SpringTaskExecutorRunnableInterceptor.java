/*
 * Carries the current trace into tasks handed to a Spring TaskExecutor. On entry to execute, it
 * replaces the Runnable argument with a TracingRunnable that holds a context snapshot, so the task
 * resumes the trace on whatever thread runs it. The exit and exception hooks are empty because no
 * span is opened on the calling thread.
 */
package com.jd.evlerix.plugin.spring.async.executor;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class SpringTaskExecutorRunnableInterceptor implements AroundMethodInterceptor, EnhanceTargetAware {
    /**
     * Position of the Runnable among the execute arguments, matching the intercept point's
     * takesArgument(0, Runnable.class).
     */
    private static final int ORIGIN_RUNNABLE_ARGS_INDEX = 0;
    private static final BuiltInComponent COMPONENT = BuiltInComponent.SPRING_TASK_EXECUTOR;

    /**
     * setEnhanceTargetClassName replaces this with the executor's class name plus "#execute", for
     * example the prefix followed by "ThreadPoolTaskExecutor#execute".
     */
    private String operationName = COMPONENT.namePrefix() + "execute";

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        /** 未在追踪中, 或当前 span 已属于本组件时, 不做包装 **/
        if (!ContextManager.isTracing() || ContextManager.currentSpanComponent() == COMPONENT) {
            return;
        }
        Runnable originRunnable = (Runnable) param.getOriginArgs(ORIGIN_RUNNABLE_ARGS_INDEX);
        // A null task is left as it is; a TracingRunnable was wrapped by the execute overload
        // that called this one.
        if (originRunnable == null || originRunnable instanceof TracingRunnable) {
            return;
        }
        // Writing into the argument array swaps the task the executor receives; the snapshot is
        // taken here on the submitting thread, before the task moves elsewhere.
        Object[] originArgs = param.getOriginArgs();
        originArgs[ORIGIN_RUNNABLE_ARGS_INDEX] = new TracingRunnable(originRunnable, ContextManager.snapshot(), COMPONENT, operationName);
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
    }

    @Override
    public void setEnhanceTargetClassName(String enhanceTargetClassName) {
        this.operationName = COMPONENT.namePrefix() + enhanceTargetClassName + "#execute";
    }
}
