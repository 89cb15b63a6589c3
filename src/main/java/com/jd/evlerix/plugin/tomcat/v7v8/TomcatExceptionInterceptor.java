/*
 * Marks the current span as an error and logs the exception passed into the intercepted method,
 * but only when detail collection is on; the exit and exception callbacks do nothing.
 */
package com.jd.evlerix.plugin.tomcat.v7v8;

import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class TomcatExceptionInterceptor implements AroundMethodInterceptor {
    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (!ContextManager.isCollectDetail()) {
            return;
        }

        // third argument of the intercepted method is the thrown exception
        Throwable throwable = (Throwable) param.getOriginArgs()[2];
        ContextManager.currentSpan()
            .error()
            .log("ex", throwable);
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
    }
}
