/*
 * Resumes the caller's trace on the thread that runs a MsgFuture listener callback. onMethodEnter
 * reads a Jsf1AsyncContext from the future's extended field and resumes its saved snapshot as an
 * "asyncListener" span. onMethodExit finishes that span and onException marks it as failed, but
 * only when onMethodEnter left tracing on. snapshotProcessors builds a trace-path processor from
 * the ProfilerContext that setProfilerContext stores, so setProfilerContext has to run first.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.client.MsgFuture;
import com.jd.evlerix.plugin.jsf1.Jsf1AsyncContext;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Collections;
import java.util.List;

/**
 * {@link com.jd.jsf.gd.client.MsgFuture} 异步监听拦截器.<p>
 * 回调时恢复异步调用快照, 进行线程的切换
 */
public class Jsf1AsyncListenerInterceptor implements AroundMethodInterceptor, AdvancedSnapshotPolicy, ProfilerContextAware {

    private static final BuiltInComponent COMPONENT = BuiltInComponent.JSF_CONSUMER;
    private static final String operationName = "asyncListener";

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // The first argument of the intercepted method is the future whose listener is firing.
        MsgFuture future = (MsgFuture) param.getOriginArgs(0);
        // A missing future, or one the agent has not woven, gets no span, so onMethodExit and
        // onException then do nothing.
        if (!(future instanceof ExtendedOriginClass)){
            context.setTrace(false);
            return;
        }
        // The snapshot is read from the async context on the future's extended field. Without one
        // there is no caller context to resume, so tracing is switched off.
        Jsf1AsyncContext asyncContext = (Jsf1AsyncContext) ExtendedOriginClass.Tools.getField(future);
        ContextSnapshot snapshot = asyncContext == null ? null : asyncContext.getSnapshot();
        if (snapshot != null){
            // resume returns the span it opens, and its start is reset to now so the span's
            // duration counts from the start of the callback.
            ContextManager.resume(snapshot, operationName, COMPONENT).setStartNano(SystemClock.nanoTime());
        }else {
            context.setTrace(false);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            // Closes the span that onMethodEnter resumed.
            ContextManager.finishCurrentSpan();
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            // Flags the resumed span as an error and logs the exception under the key "ex";
            // closing the span is left to the exit path.
            ContextManager.currentSpan().error()
                    .log("ex", context.getException());
        }
    }

    /**
     * Stays null until setProfilerContext runs, and snapshotProcessors passes it on unchanged.
     */
    private ProfilerContext profilerContext;

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {
        return Collections.singletonList(TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
    }

}
