/*
 * Turns tag values into a MetricTagFeature and lists the tag keys it uses.
 */
package com.jd.evlerix.profiler.metric;

import java.util.List;

public interface MetricTagPlan<T> {

    MetricTagFeature getFeature(T... values);

    List<T> getTagKeys();
}
