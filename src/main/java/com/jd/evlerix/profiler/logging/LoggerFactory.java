package com.jd.evlerix.profiler.logging;

import com.jd.evlerix.profiler.logging.basic.BasicLoggerResolver;
import com.jd.evlerix.profiler.logging.basic.EvleRixLoggerConfig;
import com.jd.evlerix.profiler.logging.basic.SystemOutLogPrinter;
import com.jd.evlerix.profiler.logging.slf4j.Slf4jLoggerResolver;

/**
 * Hands out the agent loggers. The level comes from system property evlerix.log.level (default
 * INFO), read once. Lines go through slf4j when org.slf4j is visible to the loader of the agent
 * classes, otherwise to standard output.
 */
public final class LoggerFactory {

    private static final String LOG_LEVEL_PROPERTY = "evlerix.log.level";

    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.INFO;

    private static final String SLF4J_LOGGER_FACTORY = "org.slf4j.LoggerFactory";

    private static final EvleRixLoggerConfig CONFIG = createConfig();

    private static final LoggerResolver BASIC_RESOLVER = new BasicLoggerResolver(CONFIG, new SystemOutLogPrinter());

    private static final LoggerResolver RESOLVER = createResolver();

    private LoggerFactory() {
    }

    /**
     * Falls back to standard output when the slf4j logger cannot be created.
     */
    public static Logger getLogger(Class<?> c) {
        if (RESOLVER != BASIC_RESOLVER) {
            try {
                return RESOLVER.getLogger(c);
            } catch (LinkageError e) {
                // slf4j is visible but unusable here
            } catch (RuntimeException e) {
                // slf4j failed to initialize
            }
        }
        return BASIC_RESOLVER.getLogger(c);
    }

    private static EvleRixLoggerConfig createConfig() {
        final LogLevel logLevel = LogLevel.of(System.getProperty(LOG_LEVEL_PROPERTY), DEFAULT_LOG_LEVEL);
        return new EvleRixLoggerConfig() {
            @Override
            public LogLevel logLevel() {
                return logLevel;
            }
        };
    }

    /**
     * Slf4jLoggerProxy links org.slf4j through the loader that defines the agent classes, so
     * that loader alone decides; another loader seeing slf4j would not make the proxy work.
     */
    private static LoggerResolver createResolver() {
        try {
            Class.forName(SLF4J_LOGGER_FACTORY, false, LoggerFactory.class.getClassLoader());
            return new Slf4jLoggerResolver(CONFIG);
        } catch (ClassNotFoundException e) {
            return BASIC_RESOLVER;
        } catch (LinkageError e) {
            return BASIC_RESOLVER;
        }
    }
}
