/*
 * Describes a traced component by identity, naming, direction, protocol group and async flag;
 * metric tags come from MetricTagResource.
 */
package com.jd.evlerix.profiler.common.tracer;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;

public interface Component  extends MetricTagResource {
    int id();
    String displayName();
    String namePrefix();
    ComponentType type();
    String protocol();
    boolean isAsync();
}
