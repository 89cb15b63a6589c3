/*
 * Reads a version number out of a jar file path.
 */
package com.jd.evlerix.profiler.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JarUtils {

    /**
     * For example, "lib/foo-1.2.3.jar" yields "1.2.3". Only the first match counts, and a path
     * with no match yields null.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\-(\\d[\\d\\.]*)\\.jar");

    public static String getVersion(String jarPath) {
        Matcher matcher = VERSION_PATTERN.matcher(jarPath);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1);
    }
}
