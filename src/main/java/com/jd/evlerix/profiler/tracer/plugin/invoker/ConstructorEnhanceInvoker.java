/*
 * Runs a ConstructorInterceptor on each intercepted object. intercept packs the receiver and its
 * constructor arguments into a ConstructorInterParam and passes it to onConstructed. A shared
 * disabled flag turns the hook into a no-op, and any error the interceptor throws is logged and
 * swallowed, so it never reaches the code that created the object.
 */
package com.jd.evlerix.profiler.tracer.plugin.invoker;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.tracer.plugin.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import java.util.concurrent.atomic.AtomicBoolean;

import evlerix.shade.net.bytebuddy.implementation.bind.annotation.AllArguments;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.RuntimeType;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.This;

public class ConstructorEnhanceInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructorEnhanceInvoker.class);

    private final ConstructorInterceptor           interceptor;

    /**
     * Owned by the caller and read on every intercept call, so flipping it affects invokers that
     * already exist without rebuilding them.
     */
    private final AtomicBoolean disabled;

    public ConstructorEnhanceInvoker(InterceptorContext<ConstructorInterceptor> interceptorContext, AtomicBoolean disabled) {

        this.interceptor = interceptorContext.getInterceptor();
        this.disabled = disabled;
    }

    @RuntimeType
    public void intercept(@This Object obj, @AllArguments Object[] allArguments) throws Throwable {
        if (disabled.get()) {
            return;
        }
        InterceptorParam.ConstructorInterParam param = new InterceptorParam.ConstructorInterParam()
            .setOrigin(obj)
            .setOriginArgs(allArguments);
        try {
            interceptor.onConstructed(param);
        } catch (Throwable t) {
            LOGGER.warn("class:{}, constructor interceptor's step before error, skip", obj.getClass().getName(), t);
        }
    }
}
