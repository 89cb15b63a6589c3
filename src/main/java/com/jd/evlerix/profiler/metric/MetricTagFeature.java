/*
 * Exposes a list of tag key-value pairs.
 */
package com.jd.evlerix.profiler.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.List;

public interface MetricTagFeature {

    List<Pair<String, String>> tags();

}
