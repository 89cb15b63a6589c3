/*
 * Runs after a matched task's constructor returns and stores the current trace snapshot in the
 * instance's extended field. The run/call interceptor later reads that field in the executing
 * thread.
 */
package com.jd.evlerix.plugin.async.interceptor;

import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.ContextSnapshot;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

public class RunnableCallableInterceptor implements ConstructorInterceptor, ExtendedOriginInterceptor {
    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        ContextSnapshot snapshot = ContextManager.snapshot();
        // A null snapshot means no trace is active. The field is then left unset, so the later run
        // or call is not traced.
        if (snapshot != null) {
            ExtendedOriginClass instance = param.getOrigin();
            instance.setEvleRixField(snapshot);
        }
    }
}
