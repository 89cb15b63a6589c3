/*
 * Backend-neutral factory that supplies a Logger for a given class.
 */
package com.jd.evlerix.profiler.logging;

public interface LoggerResolver {

  Logger getLogger(Class<?> c);
}
