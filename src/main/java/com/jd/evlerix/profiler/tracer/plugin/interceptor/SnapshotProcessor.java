/*
 * Contract for turning a finished span into snapshot data, with a Factory that builds a processor
 * from a ProfilerContext.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.TracingContext;
import com.jd.evlerix.profiler.tracer.context.TracingSpanContext;

public interface SnapshotProcessor {

    void processSnapshot(final TracingContext tracingContext, final TracingSpanContext spanContext);

    /**
     * Generic so a processor interface can expose a FACTORY typed to itself.
     */
    public static interface Factory<T> {

        /**
         * @param profilerContext  profiler context
         * @return snapshot processor
         */
        T create(final ProfilerContext profilerContext);
    }


}
