/*
 * Null and empty checks; a whitespace-only string counts as not blank.
 */
package com.jd.evlerix.transport.jmtp.utils;

public class StringUtils {
    public static boolean isBlank(String target) {
        return target == null || target.isEmpty();
    }

    public static boolean isNotBlank(String target) {
        return !isBlank(target);
    }
}
