/*
 * LogPrinter that writes each message to standard output followed by a line separator.
 */
package com.jd.evlerix.profiler.logging.basic;

public class SystemOutLogPrinter implements LogPrinter {

  @Override
  public void print(String logMessage) {
    System.out.println(logMessage);
  }

}
