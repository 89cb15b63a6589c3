/*
 * Holds constant event names for tracer logs, with one for exceptions.
 */
package com.jd.evlerix.profiler.common.tracer;

public class Logs {

    /**
     * The exception event
     */
    public static final String EVENT_EXCEPTION = "ex";

}
