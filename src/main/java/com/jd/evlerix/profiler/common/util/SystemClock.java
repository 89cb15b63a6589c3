package com.jd.evlerix.profiler.common.util;

/**
 * Clock readings used by the agent.
 */
public class SystemClock {

    /**
     * Wall-clock time in milliseconds since the epoch.
     */
    public static long millisTime() {
        return System.currentTimeMillis();
    }

    /**
     * Monotonic time in nanoseconds, only meaningful as a difference.
     */
    public static long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Wall-clock time in seconds since the epoch.
     */
    public static int secTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
