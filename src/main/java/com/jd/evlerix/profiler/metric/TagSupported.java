/*
 * A marker interface that declares no members at all.
 */
package com.jd.evlerix.profiler.metric;

public interface TagSupported {
}
