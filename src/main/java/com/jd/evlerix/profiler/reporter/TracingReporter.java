/*
 * Contract for a single-instance reporter service that accepts tracing nodes, implemented here by
 * TraceRemoteReporter.
 */
package com.jd.evlerix.profiler.reporter;

import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;
import com.jd.evlerix.profiler.tracer.context.TracingNode;

@SingletonTribe
public interface TracingReporter extends Reporter, ActivityService {
    void report(TracingNode tracingNode);
}
