/*
 * Callback contract that is handed an EvlerixContext to work on its data directly.
 */
package com.jd.evlerix.profiler.sdk;

/**
 * 获得Pfinder上下文，手动处理数据结构，通常不建议使用
 */
public interface EvlerixProcessor {
    void process(EvlerixContext evlerixContext);
}
