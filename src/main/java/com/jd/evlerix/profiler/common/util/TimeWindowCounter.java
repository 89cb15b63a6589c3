package com.jd.evlerix.profiler.common.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe counter over a time window: the count restarts at zero once windowMillis have passed
 * since the current window began. The new window begins at the time that found the old one
 * expired.
 */
public class TimeWindowCounter {

    /**
     * Outcome of compareAndIncrement.
     */
    public enum CompareResult {
        /**
         * The count was the expected one and has been incremented.
         */
        SUCCESS,
        /**
         * The given time lies before the current window, so it belongs to a window already
         * over; nothing was counted.
         */
        TIME_EXPIRED,
        /**
         * The count was not the expected one (another thread counted, or a new window began);
         * nothing was counted, read the count again and retry.
         */
        VALUE_CHANGED
    }

    private final int windowMillis;

    private final AtomicReference<Window> window;

    public TimeWindowCounter(int windowMillis) {
        this.windowMillis = windowMillis;
        this.window = new AtomicReference<Window>(new Window(SystemClock.millisTime()));
    }

    public int incrementAndGet(long nowMillis) {
        return windowAt(nowMillis).count.incrementAndGet();
    }

    public int getAndIncrement(long nowMillis) {
        return windowAt(nowMillis).count.getAndIncrement();
    }

    /**
     * The count of the current window; 0 if that window has expired by now.
     */
    public int get() {
        Window current = window.get();
        return isExpired(current, SystemClock.millisTime()) ? 0 : current.count.get();
    }

    /**
     * Increments the count of the window holding nowMillis if it equals expected.
     */
    public CompareResult compareAndIncrement(long nowMillis, int expected) {
        Window current = windowAt(nowMillis);
        if (nowMillis < current.start) {
            return CompareResult.TIME_EXPIRED;
        }
        return current.count.compareAndSet(expected, expected + 1) ? CompareResult.SUCCESS : CompareResult.VALUE_CHANGED;
    }

    /**
     * The current window, replaced by a new one starting at nowMillis if it has expired. A time
     * before the current window gets the current window.
     */
    private Window windowAt(long nowMillis) {
        while (true) {
            Window current = window.get();
            if (!isExpired(current, nowMillis)) {
                return current;
            }
            Window next = new Window(nowMillis);
            if (window.compareAndSet(current, next)) {
                return next;
            }
        }
    }

    private boolean isExpired(Window w, long nowMillis) {
        return nowMillis - w.start >= windowMillis;
    }

    private static final class Window {

        private final long start;

        private final AtomicInteger count = new AtomicInteger();

        private Window(long start) {
            this.start = start;
        }
    }
}
