package com.jd.evlerix.profiler.logging;

import com.jd.evlerix.profiler.logging.basic.EvleRixLoggerConfig;

import java.util.Arrays;

/**
 * Common part of the agent loggers: checks the configured level, fills the "{}" placeholders,
 * asks every LogFilter and hands the finished line to the subclass. Logging never throws to the
 * caller.
 */
public abstract class AbstractLogger implements Logger {

    private static final String PLACEHOLDER = "{}";

    private final String name;

    private final EvleRixLoggerConfig config;

    protected AbstractLogger(String name, EvleRixLoggerConfig config) {
        this.name = name;
        this.config = config;
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabled(LogLevel.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isEnabled(LogLevel.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return isEnabled(LogLevel.WARN);
    }

    @Override
    public void debug(String format, Object... args) {
        log(LogLevel.DEBUG, format, args);
    }

    @Override
    public void info(String format, Object... args) {
        log(LogLevel.INFO, format, args);
    }

    @Override
    public void warn(String format, Object... args) {
        log(LogLevel.WARN, format, args);
    }

    @Override
    public void error(String format, Object... args) {
        log(LogLevel.ERROR, format, args);
    }

    protected String getName() {
        return name;
    }

    /**
     * A level is enabled when it is at or above the level of the config.
     */
    protected boolean isEnabled(LogLevel level) {
        return level.isEnabled(config.logLevel());
    }

    /**
     * Writes one line that has passed the level check and every filter. throwable may be null.
     */
    protected abstract void doLog(LogLevel level, String message, Throwable throwable);

    private void log(LogLevel level, String format, Object[] args) {
        try {
            if (!isEnabled(level)) {
                return;
            }
            int placeholders = countPlaceholders(format);
            Throwable throwable = null;
            int argCount = args == null ? 0 : args.length;
            // Like slf4j: a Throwable that no placeholder consumes is the cause of the line.
            if (argCount > placeholders && args[argCount - 1] instanceof Throwable) {
                throwable = (Throwable) args[argCount - 1];
                argCount--;
            }
            String message = format(format, args, argCount);
            for (LogFilter filter : LogFilter.FILTERS) {
                if (!filter.filter(name, level, message, throwable)) {
                    return;
                }
            }
            doLog(level, message, throwable);
        } catch (RuntimeException ignore) {
            // a failing log line must not break the code that logs
        }
    }

    private static int countPlaceholders(String format) {
        if (format == null) {
            return 0;
        }
        int count = 0;
        int index = format.indexOf(PLACEHOLDER);
        while (index >= 0) {
            count++;
            index = format.indexOf(PLACEHOLDER, index + PLACEHOLDER.length());
        }
        return count;
    }

    private static String format(String format, Object[] args, int argCount) {
        if (format == null) {
            return "null";
        }
        if (argCount == 0) {
            return format;
        }
        StringBuilder builder = new StringBuilder(format.length() + 16 * argCount);
        int start = 0;
        for (int i = 0; i < argCount; i++) {
            int index = format.indexOf(PLACEHOLDER, start);
            if (index < 0) {
                break;
            }
            builder.append(format, start, index).append(toString(args[i]));
            start = index + PLACEHOLDER.length();
        }
        builder.append(format, start, format.length());
        return builder.toString();
    }

    private static String toString(Object arg) {
        if (arg == null) {
            return "null";
        }
        try {
            if (arg.getClass().isArray()) {
                String wrapped = Arrays.deepToString(new Object[]{arg});
                return wrapped.substring(1, wrapped.length() - 1);
            }
            return arg.toString();
        } catch (Throwable t) {
            return "[FAILED toString() of " + arg.getClass().getName() + ": " + t + "]";
        }
    }
}
