package com.jd.evlerix.profiler.sdk;

import com.jd.evlerix.profiler.sdk.metric.EvlerixMetricRegistry;

import java.util.concurrent.Callable;

/**
 * SDK上下文：未安装agent时为空实现，agent启动后由{@link EvlerixContextUpdater}替换为实际的上下文
 */
public abstract class EvlerixContext {

    /**
     * Holds the current context; {@link EvlerixContextUpdater} replaces it.
     */
    static class InstanceHolder {
        static volatile EvlerixContext INSTANCE = new NoopEvlerixContext();
    }

    /**
     * Reads the holder on every call, so the context installed by the agent is seen at once.
     */
    public static EvlerixContext getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Wraps the task with the current context, so that it continues the current trace when it runs.
     */
    public static Runnable wrap(String tracingName, Runnable runnable) {
        return getInstance().wrapRunnable(tracingName, runnable);
    }

    /**
     * Wraps the task with the current context, so that it continues the current trace when it runs.
     */
    public static <T> Callable<T> wrap(String tracingName, Callable<T> callable) {
        return getInstance().wrapRunnable(tracingName, callable);
    }

    /**
     * @return true if an agent backs this context
     */
    public abstract boolean available();

    /**
     * @return true if the current thread is being traced
     */
    public abstract boolean tracing();

    /**
     * @return the readable trace id of the current thread
     */
    public abstract String traceId();

    /**
     * @return an appender adding tags to the active span
     */
    public abstract TraceTagAppender traceTagAppender();

    public abstract EvlerixMetricRegistry metricRegistry();

    /**
     * Wraps the task so that it continues the current trace when it runs.
     */
    protected abstract Runnable wrapRunnable(String tracingName, Runnable runnable);

    /**
     * Wraps the task so that it continues the current trace when it runs.
     */
    protected abstract <T> Callable<T> wrapRunnable(String tracingName, Callable<T> callable);

    /**
     * The context used while no agent is installed: nothing is traced or recorded.
     */
    private static final class NoopEvlerixContext extends EvlerixContext {

        @Override
        public boolean available() {
            return false;
        }

        @Override
        public boolean tracing() {
            return false;
        }

        @Override
        public String traceId() {
            return null;
        }

        @Override
        public TraceTagAppender traceTagAppender() {
            return TraceTagAppender.NOOP;
        }

        @Override
        public EvlerixMetricRegistry metricRegistry() {
            return EvlerixMetricRegistry.NOOP;
        }

        @Override
        protected Runnable wrapRunnable(String tracingName, Runnable runnable) {
            return runnable;
        }

        @Override
        protected <T> Callable<T> wrapRunnable(String tracingName, Callable<T> callable) {
            return callable;
        }
    }
}
