/*
 * Wraps an instance method with an AroundMethodInterceptor. While the call is in progress, the
 * interceptor's InterceptorContext sits on the thread's TracingContext. onMethodEnter, the
 * original call, then onException (only on failure) and onMethodExit run in that order around a
 * per-call context object. Every interceptor and tracing-context failure is logged and swallowed.
 * The caller gets the original method's exception or the value left in that context.
 */
package com.jd.evlerix.profiler.tracer.plugin.invoker;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import evlerix.shade.net.bytebuddy.implementation.bind.annotation.AllArguments;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.Origin;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.RuntimeType;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.SuperCall;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.This;

public class InstanceEnhanceInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceEnhanceInvoker.class);

    private final AroundMethodInterceptor interceptor;

    /**
     * Kept besides the extracted interceptor because this holder, not the bare interceptor, is
     * what is pushed onto the tracing context.
     */
    private final InterceptorContext<AroundMethodInterceptor> interceptorContext;

    private final AtomicBoolean disabled;

    public InstanceEnhanceInvoker(InterceptorContext<AroundMethodInterceptor> interceptorContext, AtomicBoolean disabled) {

        this.interceptor = interceptorContext.getInterceptor();
        this.interceptorContext = interceptorContext;
        this.disabled = disabled;
    }

    @RuntimeType
    public Object intercept(@This Object obj, @AllArguments Object[] allArguments, @SuperCall Callable<?> origin, @Origin Method method) throws Throwable {
        // When disabled, nothing is pushed and no hook runs, so the interceptor never sees this
        // call.
        if (disabled.get()) {
            //fast return original logic
            return origin.call();
        }
        InterceptorParam.MethodInterParam param = new InterceptorParam.MethodInterParam()
                .setOrigin(obj)
                .setMethod(method)
                .setOriginArgs(allArguments);
        // A different type from the field's InterceptorContext: a fresh per-call holder that
        // carries the result or exception from the original call into the onException and
        // onMethodExit hooks.
        com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext context = new com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext();
        //push interceptor info into current trace context
        boolean popInterceptor = false;
        TracingContext tracingContext =  ContextManager.getContext();
        try {
            tracingContext.pushInterceptor(interceptorContext);
            // Set only after a successful push, so the finally block pops exactly what this call
            // added; popping after a failed push would remove an entry belonging to an enclosing
            // intercepted call.
            popInterceptor = true;
        } catch (Throwable t) {
            LOGGER.warn("class:{}, instance method:{} push interceptor to TraceContext error.", obj.getClass().getName(), method.getName(), t);
        }
        try {

            // A failing onMethodEnter is logged but does not stop the original method from
            // running.
            interceptor.onMethodEnter(param, context);

        } catch (Throwable t) {
            LOGGER.warn("class:{}, instance method:{} interceptor's step onMethodEnter error, skip", obj.getClass().getName(), method.getName(), t);
        }
        try {

            context.setOriginResult(origin.call());

        } catch (Throwable t) {
            try {
                context.setException(t);
                interceptor.onException(param, context);
            } catch (Throwable tt) {
                LOGGER.warn("class:{}, instance method:{} interceptor's step onException error, skip", obj.getClass().getName(), method.getName(), tt);
            }
            // The original throwable is rethrown unchanged even if onException itself failed, so
            // interception never alters what the caller catches.
            throw t;

        } finally {
            try {
                interceptor.onMethodExit(param, context);
            } catch (Throwable t) {
                LOGGER.warn("class:{}, instance method:{} interceptor's step onMethodExit error, skip", obj.getClass().getName(), method.getName(), t);
            }
            if (popInterceptor) {
                try {
                    // Runs after onMethodExit, so the interceptor stays on the tracing context for
                    // all three hooks.
                    tracingContext.popInterceptor();
                } catch (Throwable t) {
                    LOGGER.warn("class:{}, instance method:{} pop interceptor from TraceContext error.", obj.getClass().getName(), method.getName(), t);
                }
            }
        }
        // Read after onMethodExit, so a result the interceptor stored in the context during exit
        // is what the caller receives.
        return context.getOriginResult();

    }
}
