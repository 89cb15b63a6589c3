/*
 * Callback that receives a registered metric together with an ADD or REMOVE action.
 */
package com.jd.evlerix.profiler.metric;

public interface MetricTracker {

    enum Action {ADD, REMOVE}

    void process(Action action, RegisteredMetric metric);
}
