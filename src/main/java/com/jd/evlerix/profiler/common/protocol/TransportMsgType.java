/*
 * Byte constants naming three message kinds: trace, metric and alarm.
 */
package com.jd.evlerix.profiler.common.protocol;

public class TransportMsgType {

    public static final byte TRACE = 1;
    public static final byte METRIC = 2;
    public static final byte ALARM = 3;
}
