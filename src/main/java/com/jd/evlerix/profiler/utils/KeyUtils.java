/*
 * Expands a dotted key into each of its cumulative prefixes.
 */
package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyUtils {

    public static List<String> splitMultiLevel(String key) {
        // When StringUtil.isEmpty reports the key empty, the result is the shared immutable empty
        // list.
        if (StringUtil.isEmpty(key)) {
            return Collections.emptyList();
        }
        String[] split = key.split("\\.");
        ArrayList<String> result = new ArrayList<String>();
        // Each step rebuilds the prefix from the first segment, so "a.b.c" gives ["a", "a.b",
        // "a.b.c"].
        for (int i = 0; i < split.length; i++) {
            StringBuilder sb = new StringBuilder(split[0]);
            if (i > 0) {
                for (int j = 1; j <= i; j++) {
                    sb.append(".").append(split[j]);
                }
            }
            result.add(sb.toString());
        }
        return result;
    }
}
