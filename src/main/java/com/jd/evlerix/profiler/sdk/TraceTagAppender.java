/*
 * Contract for adding key/value tags in a fluent chain, with a shared no-op instance.
 */
package com.jd.evlerix.profiler.sdk;

public interface TraceTagAppender {
    /**
     * NOOP discards every tag and returns itself, so a whole chain of appends has no effect.
     */
    TraceTagAppender NOOP = (key, value) -> TraceTagAppender.NOOP;

    /**
     * 这里的Tag和Tracing不能一一对应关系，只有单个KEY，会有KEY覆盖问题
     * @return this
     */
    TraceTagAppender append(String key, String value);
}
