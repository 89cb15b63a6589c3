/*
 * Produces loggers by wrapping the requested class in a new Slf4jLoggerProxy that shares this
 * resolver's single configuration. Nothing is cached, so each call returns a fresh proxy.
 */
package com.jd.evlerix.profiler.logging.slf4j;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerResolver;
import com.jd.evlerix.profiler.logging.basic.EvleRixLoggerConfig;

public class Slf4jLoggerResolver implements LoggerResolver {

  private final EvleRixLoggerConfig config;

  public Slf4jLoggerResolver(EvleRixLoggerConfig config) {
    this.config = config;
  }

  @Override
  public Logger getLogger(Class<?> c) {
    return new Slf4jLoggerProxy(c, config);
  }

}
