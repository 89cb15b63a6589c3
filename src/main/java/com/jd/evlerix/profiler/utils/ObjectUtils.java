package com.jd.evlerix.profiler.utils;

/**
 * Null-safe object helpers.
 */
public class ObjectUtils {

    /**
     * True if both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
