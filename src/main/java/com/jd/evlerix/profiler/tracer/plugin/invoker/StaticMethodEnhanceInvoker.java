/*
 * Around-advice for static methods. There is no receiver, so the param carries only the method and
 * its arguments, and the declaring class is used only in log messages. Each call pushes the
 * interceptor's InterceptorContext onto the thread's TracingContext. It then runs onMethodEnter,
 * the original through a super call, onException on failure and onMethodExit, and pops in a
 * finally block. Interceptor and push/pop errors are logged and swallowed. The original exception
 * or the context's result is what leaves intercept.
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

public class StaticMethodEnhanceInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticMethodEnhanceInvoker.class);

    private final AroundMethodInterceptor interceptor;

    /**
     * Pushed onto the TracingContext for the duration of each call, which is why it is held
     * alongside the extracted interceptor.
     */
    private final InterceptorContext<AroundMethodInterceptor> interceptorContext;

    private final AtomicBoolean disabled;

    public StaticMethodEnhanceInvoker(InterceptorContext<AroundMethodInterceptor> interceptorContext, AtomicBoolean disabled) {

        this.interceptor = interceptorContext.getInterceptor();
        this.interceptorContext = interceptorContext;
        this.disabled = disabled;
    }

    @RuntimeType
    public Object intercept(@Origin Class<?> clz, @AllArguments Object[] allArguments, @SuperCall Callable<?> origin, @Origin Method method) throws Throwable {
        // Disabled calls go straight to the original method; no context is pushed and no hook
        // runs.
        if (disabled.get()) {
            //fast return original logic
            return origin.call();
        }
        // No setOrigin here: a static call has no receiving object.
        InterceptorParam.MethodInterParam param = new InterceptorParam.MethodInterParam()
            .setOriginArgs(allArguments)
            .setMethod(method);
        // Fresh for every call; it carries the original result or throwable between the hooks and
        // back to the return statement.
        com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext context = new com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext();
        //push interceptor info into current trace context
        boolean popInterceptor = false;
        TracingContext tracingContext = ContextManager.getContext();
        try {
            tracingContext.pushInterceptor(interceptorContext);
            // Recorded only after the push succeeds, so the pop in finally never removes an entry
            // this call did not add.
            popInterceptor = true;
        } catch (Throwable t) {
            LOGGER.warn("class:{}, static method:{} push interceptor to TraceContext error.", clz.getName(), method.getName(), t);
        }
        try {

            // If onMethodEnter throws, the failure is logged and the static method still runs.
            interceptor.onMethodEnter(param, context);

        } catch (Throwable t) {
            LOGGER.warn("class:{}, static method:{} interceptor's step onMethodEnter error, skip", clz.getName(), method.getName(), t);
        }
        try {

            context.setOriginResult(origin.call());

        } catch (Throwable t) {
            try {
                context.setException(t);
                interceptor.onException(param, context);
            } catch (Throwable tt) {
                LOGGER.warn("class:{}, static method:{} interceptor's step onException error, skip", clz.getName(), method.getName(), tt);
            }
            // The original throwable propagates unchanged whether or not onException succeeded.
            throw t;

        } finally {
            try {
                interceptor.onMethodExit(param, context);
            } catch (Throwable t) {
                LOGGER.warn("class:{}, static method:{} interceptor's step onMethodExit error, skip", clz.getName(), method.getName(), t);
            }
            // Popping after onMethodExit keeps the interceptor on the tracing context through
            // every hook.
            if (popInterceptor) {
                try {
                    tracingContext.popInterceptor();
                } catch (Throwable t) {
                    LOGGER.warn("class:{}, static method:{} pop interceptor from TraceContext error.", clz.getName(), method.getName(), t);
                }
            }
        }
        // Returns whatever the context holds after onMethodExit, so a result replaced in the exit
        // hook is what the caller sees.
        return context.getOriginResult();

    }
}
