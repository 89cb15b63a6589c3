package com.jd.evlerix.profiler.logging.slf4j;

import com.jd.evlerix.profiler.logging.AbstractLogger;
import com.jd.evlerix.profiler.logging.LogLevel;
import com.jd.evlerix.profiler.logging.basic.EvleRixLoggerConfig;

/**
 * Writes through the application's slf4j logger of the same class. A line is written only when
 * both the configured agent level and the slf4j logger enable its level.
 */
public class Slf4jLoggerProxy extends AbstractLogger {

    private final org.slf4j.Logger logger;

    public Slf4jLoggerProxy(Class<?> c, EvleRixLoggerConfig config) {
        super(c.getName(), config);
        this.logger = org.slf4j.LoggerFactory.getLogger(c);
    }

    @Override
    protected boolean isEnabled(LogLevel level) {
        if (!super.isEnabled(level)) {
            return false;
        }
        switch (level) {
            case DEBUG:
                return logger.isDebugEnabled();
            case INFO:
                return logger.isInfoEnabled();
            case WARN:
                return logger.isWarnEnabled();
            default:
                return logger.isErrorEnabled();
        }
    }

    /**
     * The message is already formatted, so it goes to the slf4j methods that do no formatting.
     */
    @Override
    protected void doLog(LogLevel level, String message, Throwable throwable) {
        switch (level) {
            case DEBUG:
                logger.debug(message, throwable);
                break;
            case INFO:
                logger.info(message, throwable);
                break;
            case WARN:
                logger.warn(message, throwable);
                break;
            default:
                logger.error(message, throwable);
                break;
        }
    }
}
