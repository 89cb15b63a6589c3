package com.jd.evlerix.profiler.logging.basic;

import com.jd.evlerix.profiler.logging.AbstractLogger;
import com.jd.evlerix.profiler.logging.LogLevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger used when the application has no slf4j: formats each line with time, level, thread and
 * logger name (plus the stack trace of a cause) and hands it to a LogPrinter.
 */
public class BasicLogger extends AbstractLogger {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final LogPrinter printer;

    public BasicLogger(Class<?> c, EvleRixLoggerConfig config, LogPrinter printer) {
        super(c.getName(), config);
        this.printer = printer;
    }

    @Override
    protected void doLog(LogLevel level, String message, Throwable throwable) {
        StringBuilder line = new StringBuilder(128);
        line.append(new SimpleDateFormat(TIME_PATTERN).format(new Date()))
                .append(' ').append(level.name())
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(getName()).append(" - ").append(message);
        if (throwable != null) {
            StringWriter stackTrace = new StringWriter();
            PrintWriter writer = new PrintWriter(stackTrace);
            throwable.printStackTrace(writer);
            writer.flush();
            line.append(System.getProperty("line.separator")).append(stackTrace.toString().trim());
        }
        printer.print(line.toString());
    }
}
