package com.jd.evlerix.profiler.logging;

import java.util.Locale;

/**
 * Log levels from the most to the least verbose; a logger set to a level emits that level and the
 * ones after it.
 */
public enum LogLevel {

    DEBUG,
    INFO,
    WARN,
    ERROR;

    /**
     * Case-insensitive lookup, e.g. "debug" gives DEBUG. A null or unknown name gives defaultLevel.
     */
    public static LogLevel of(String name, LogLevel defaultLevel) {
        if (name == null) {
            return defaultLevel;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return defaultLevel;
        }
    }

    /**
     * True if a line of this level passes a logger set to threshold.
     */
    public boolean isEnabled(LogLevel threshold) {
        return compareTo(threshold) >= 0;
    }
}
