/*
 * Counter metric contract with a shared no-op instance.
 */
package com.jd.evlerix.profiler.sdk.metric;

/**
 * 计数器
 */
public interface Counter extends Metric {

    /**
     * NOOP ignores both increment forms, so code holding it can count freely with no effect.
     */
    Counter NOOP = new Counter() {
        @Override
        public void increment() {
        }

        @Override
        public void increment(long num) {
        }
    };

    /**
     * 计数一次
     */
    void increment();

    /**
     * 多余一次
     *
     * @param num increment num
     */
    void increment(long num);
}
