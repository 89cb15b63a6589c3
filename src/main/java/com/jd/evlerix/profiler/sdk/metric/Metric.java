package com.jd.evlerix.profiler.sdk.metric;

/**
 * Pfinder内置了{@link Histogram}、{@link Counter}
 */
public interface Metric {
}
