/*
 * Traces the completion of asynchronous JSF1 calls. When a MsgFuture is built, the constructor
 * hook stores a Jsf1AsyncContext on it. When the future's completion method returns, the second
 * hook reads that context back, resumes the saved span and finishes it. The two hooks share state
 * only through the future's extended field, so nothing is reported unless the constructor hook ran
 * on the same future.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.client.MsgFuture;
import com.jd.evlerix.plugin.jsf1.Jsf1AsyncContext;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class Jsf1MsgFutureInterceptors {

    /**
     * Hands the snapshot of the thread's last async call over to a context of the new future's
     * own, stamped with its creation time, so the completion handler can resume the span later.
     */
    public static class Constructor implements ConstructorInterceptor, ExtendedOriginInterceptor {

        @Override
        public void onConstructed(InterceptorParam.ConstructorInterParam param) {
            Jsf1AsyncContext context = new Jsf1AsyncContext().setSnapshot(Jsf1AsyncContext.getContext().takeSnapshot());
            // The start time is taken at construction, so the resumed span covers the time from
            // future creation to completion.
            context.setStartNano(SystemClock.nanoTime());
            ExtendedOriginClass.Tools.setField(param.getOrigin(), context);
        }
    }

    public static class CompletedMethod implements AroundMethodInterceptor {

        @Override
        public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        }

        @Override
        public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {

            // The wrapped method returns a Boolean, and nothing is traced when it is false, so
            // only a call that reports success closes the span.
            Boolean settingResult = (Boolean) context.getOriginResult();
            if (!settingResult) {
                return;
            }
            // get tracing info.
            MsgFuture future = (MsgFuture) param.getOriginObject();
            Jsf1AsyncContext asyncContext = (Jsf1AsyncContext) ExtendedOriginClass.Tools.getField(future);
            if (asyncContext != null) {
                ContextSnapshot snapshot = asyncContext.getSnapshot();
                if (snapshot != null) {
                    // Resuming gives a new current span with the snapshot's name and component,
                    // backdated to the start time stored at construction.
                    TracingSpan span = ContextManager.resume(snapshot, snapshot.getOperationName(), snapshot.getComponent())
                            .setStartNano(asyncContext.getStartNano());
                    // The snapshot carries the client call context, which is set as the span
                    // attribute so metric processing can read it.
                    Jsf1ClientInvokeContext invokeContext = (Jsf1ClientInvokeContext) snapshot.getAttachment();
                    ContextManager.getContext().setActiveSpanAttribute(invokeContext);
                    Throwable cause = future.cause();
                    if (cause != null) {
                        span.error().log("ex", cause);
                    }
                    // Closes the resumed span; any failure cause has already been logged on it.
                    ContextManager.finishCurrentSpan();
                }
            }

        }

        @Override
        public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

        }
    }
}
