/*
 * Parses a version string into its runs of decimal digits and compares another string read the
 * same way, number by number from the left. All non-digit text is ignored, so 1.2-beta compares
 * equal to 1.2.
 */
package com.jd.evlerix.profiler.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<String> {

    public static Version parse(String version) {
        return new Version(version);
    }

    private Pattern pattern = Pattern.compile("(\\d+)");

    private List<Integer> parts = new ArrayList<Integer>();

    private Version(String version) {
        Matcher matcher = pattern.matcher(version);
        while (matcher.find()) {
            parts.add(Integer.parseInt(matcher.group(0)));
        }
    }

    @Override
    public int compareTo(String v) {
        Matcher matcher = pattern.matcher(v);
        int i = 0;
        while (matcher.find()) {
            // When the stored version runs out first it sorts lower. For example, 1.2 compared
            // with 1.2.3 returns -1, and 1.2.3 compared with 1.2 returns 1.
            if (i >= parts.size()) {
                return -1;
            }
            // Integer.parseInt throws NumberFormatException if a digit run exceeds the int range.
            int subVersion = Integer.parseInt(matcher.group(0));
            int compareResult = parts.get(i++).compareTo(subVersion);
            if (compareResult != 0) {
                return compareResult;
            }
        }
        if (i < parts.size()) {
            return 1;
        }
        else {
            return 0;
        }
    }

}
