package com.jd.evlerix.profiler.common.util;

import com.jd.evlerix.transport.jmtp.utils.StringUtils;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * True for null or "", as the transport's {@link StringUtils#isBlank(String)}.
     */
    public static boolean isEmpty(String str) {
        return StringUtils.isBlank(str);
    }

    /**
     * value, or defaultValue when value is null or "".
     */
    public static String getOrDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /**
     * Joins the parts with no separator; a null part appends "null".
     */
    public static String append(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
