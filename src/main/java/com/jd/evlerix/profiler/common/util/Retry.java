package com.jd.evlerix.profiler.common.util;

import java.util.concurrent.Callable;

/**
 * Runs a task again when it throws.
 */
public class Retry {

    /**
     * Calls task up to times times (at least once), with no pause between attempts, and returns
     * the first result obtained without an exception. If every attempt throws, the last
     * exception is thrown.
     */
    public static <T> T execute(int times, Callable<T> task) throws Exception {
        Exception last = null;
        int attempts = Math.max(times, 1);
        for (int i = 0; i < attempts; i++) {
            try {
                return task.call();
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }
}
