/*
 * Lets a module supply its own list of snapshot processors.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import java.util.List;

/**
 *  模块定制化快照策略
 */
public interface AdvancedSnapshotPolicy {

    List<SnapshotProcessor> snapshotProcessors();
}
