package com.jd.evlerix.profiler.logging.basic;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerResolver;

/**
 * Returns a new BasicLogger on every call. All loggers share one config and one printer.
 */
public class BasicLoggerResolver implements LoggerResolver {

    private final EvleRixLoggerConfig config;

    private final LogPrinter printer;

    public BasicLoggerResolver(EvleRixLoggerConfig config, LogPrinter printer) {
        this.config = config;
        this.printer = printer;
    }

    @Override
    public Logger getLogger(Class<?> c) {
        return new BasicLogger(c, config, printer);
    }
}
