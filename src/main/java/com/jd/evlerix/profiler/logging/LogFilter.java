/*
 * Pluggable check applied to a log event by logger name, level, message and throwable; FILTERS is
 * one shared registry safe for concurrent add and iteration.
 */
package com.jd.evlerix.profiler.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface LogFilter {

  List<LogFilter> FILTERS = new CopyOnWriteArrayList<LogFilter>();

  boolean filter(String name, LogLevel level, String message, Throwable throwable);

}
