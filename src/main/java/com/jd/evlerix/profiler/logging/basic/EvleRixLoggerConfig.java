/*
 * Supplies the LogLevel setting that logger implementations are configured with.
 */
package com.jd.evlerix.profiler.logging.basic;

import com.jd.evlerix.profiler.logging.LogLevel;

public interface EvleRixLoggerConfig {

  LogLevel logLevel();

}
