/*
 * Histogram metric that times method executions in one of two ways: through a watcher the caller
 * closes itself, or through watch, which hands a watcher to a callback.
 */
package com.jd.evlerix.profiler.sdk.metric;

/**
 * 直方图、用来记录方法执行耗时百分位、方法执行次数、方法异常次数
 */
public interface Histogram extends Metric {

    Histogram NOOP = new Histogram() {
        @Override
        public MethodExecutionWatcher watcher() {
            return MethodExecutionWatcher.NOOP;
        }

        @Override
        public void watch(Function function) {
            // Still runs the callback, with a no-op watcher, so the caller's work executes even
            // when metrics are switched off.
            function.apply(MethodExecutionWatcher.NOOP);
        }
    };

    MethodExecutionWatcher watcher();

    void watch(Function function);

    interface Function {
        void apply(MethodExecutionWatcher watcher);
    }
}
