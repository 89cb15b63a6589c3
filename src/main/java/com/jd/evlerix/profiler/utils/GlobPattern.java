/*
 * Compiles a simple glob into a java.util.regex Pattern that must match the whole target string.
 */
package com.jd.evlerix.profiler.utils;

import java.util.regex.Pattern;

public class GlobPattern {

    public static GlobPattern parse(String midPattern) {
        return new GlobPattern(midPattern);
    }

    private final Pattern pattern;

    /**
     * "*" becomes ".*", "?" becomes ".", and "$", "^", "." and "-" are escaped. For example,
     * "com.*Svc?" becomes "com\..*Svc.". Characters not listed, such as "+" or "[", pass through
     * and keep their regex meaning.
     */
    private GlobPattern(String globPattern) {
        StringBuilder sb = new StringBuilder();
        boolean escape = false;
        for (char c : globPattern.toCharArray()) {
            if (escape) {
                sb.append(c);
                escape = false;
                continue;
            }
            switch (c) {
                case '*':
                    sb.append(".*");
                    break;
                case '?':
                    sb.append(".");
                    break;
                case '$':
                    sb.append("\\$");
                    break;
                case '^':
                    sb.append("\\^");
                    break;
                case '.':
                    sb.append("\\.");
                    break;
                case '-':
                    sb.append("\\-");
                    break;
                case '\\':
                    // The backslash is copied and the next character is appended unchanged, so
                    // "\*" stays a literal star in the regex. A trailing lone backslash makes
                    // Pattern.compile throw PatternSyntaxException.
                    escape = true;
                    sb.append("\\");
                    break;
                default:
                    sb.append(c);
            }
        }
        pattern = Pattern.compile(sb.toString());
    }

    public boolean match(String target) {
        return pattern.matcher(target).matches();
    }
}
