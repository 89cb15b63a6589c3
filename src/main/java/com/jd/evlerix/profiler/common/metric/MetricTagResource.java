/*
 * Supplies string tag pairs to attach to metrics; NOOP returns a new empty array on each call, for
 * sources with no tags.
 */
package com.jd.evlerix.profiler.common.metric;

import com.jd.evlerix.profiler.common.protocol.Pair;

public interface MetricTagResource {

    MetricTagResource NOOP = new MetricTagResource() {
        @SuppressWarnings("unchecked")
        @Override
        public Pair<String, String>[] getMetricTags() {
            return new Pair[0];
        }
    };

    Pair<String, String>[] getMetricTags();

}
