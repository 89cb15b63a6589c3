/*
 * Output sink that receives each formatted log message as a single string.
 */
package com.jd.evlerix.profiler.logging.basic;

public interface LogPrinter {

  void print(String logMessage);
}
