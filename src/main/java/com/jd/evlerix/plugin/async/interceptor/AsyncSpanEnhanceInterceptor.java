/*
 * Wraps run or call on an enhanced task. It resumes the trace stored at construction, finishes
 * that span on exit, clears the stored snapshot and marks the span as failed on an exception. When
 * no snapshot is stored, tracing is switched off for the call, and the exit and exception hooks
 * then do nothing.
 */
package com.jd.evlerix.plugin.async.interceptor;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TopologySnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;

import java.util.Arrays;
import java.util.List;

public class AsyncSpanEnhanceInterceptor implements AroundMethodInterceptor, AdvancedSnapshotPolicy,
        ProfilerContextAware {
    /**
     * This stays null until setProfilerContext is called, and snapshotProcessors depends on it.
     */
    private ProfilerContext profilerContext;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        Object object = param.getExtendedOrigin().getEvleRixField();
        // instanceof is false for null, so a task built with no active trace, or one already run
        // once, is not traced.
        if (object instanceof ContextSnapshot) {
            final ContextSnapshot snapshot = (ContextSnapshot) object;
            // The span name is the declaring class, "#" and the method name, for example
            // "com.x.Task#run".
            ContextManager.resume(snapshot, StringUtil.append(param.getMethod().getDeclaringClass().getName(), "#",
                    param.getMethod().getName()));
        } else {
            // Clearing the flag here is what makes onMethodExit and onException skip their work.
            context.setTrace(false);
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            ContextManager.finishCurrentSpan();
            // Clearing the field means a second run of the same instance finds no snapshot and
            // goes untraced.
            param.getExtendedOrigin().setEvleRixField(null);
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if (context.isTrace()) {
            // The current span is marked as an error and the exception is logged under the key
            // "ex".
            ContextManager.currentSpan().error().log("ex", context.getException());
        }
    }

    @Override
    public List<SnapshotProcessor> snapshotProcessors() {

        // Fresh processors are built from the injected context on each call.
        return Arrays.asList(TopologySnapshotProcessor.FACTORY.create(profilerContext),
                TracePathSnapshotProcessor.FACTORY.create(profilerContext));
    }

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
    }
}
