package com.jd.evlerix.profiler.logging;

/**
 * Agent logger. Messages use "{}" placeholders filled by the arguments in order; a Throwable
 * given after the last filled placeholder is logged as the cause.
 */
public interface Logger {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);
}
