/*
 * Receives byte counts for inbound and outbound traffic.
 */
package com.jd.evlerix.transport.jmtp;

public interface JmtpTrafficListener {

    void inbound(long bytes);

    void outbound(long bytes);
}
