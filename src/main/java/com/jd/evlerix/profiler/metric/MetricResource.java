/*
 * Source of metrics: it is initialized with the profiler context (returning a boolean), then asked
 * for its metrics, and later destroyed.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

import java.util.Collection;

@SimpleTribe
public interface MetricResource {
    boolean initialize(ProfilerContext context);

    void destroy();

    Collection<? extends Metric> getMetrics();
}
