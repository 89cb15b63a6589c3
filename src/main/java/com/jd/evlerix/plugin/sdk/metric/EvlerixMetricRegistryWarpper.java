/*
 * SimpleTribe-marked subtype of EvlerixMetricRegistry, used as the key for looking up the metric
 * registry service.
 */
package com.jd.evlerix.plugin.sdk.metric;

import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

@SimpleTribe
public interface EvlerixMetricRegistryWarpper extends EvlerixMetricRegistry {
}
