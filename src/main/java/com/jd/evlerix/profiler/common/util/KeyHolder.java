package com.jd.evlerix.profiler.common.util;

/**
 * Holds a key, e.g. the name of a metric or of a runtime info entry.
 */
public interface KeyHolder<T> {

    T getKey();
}
