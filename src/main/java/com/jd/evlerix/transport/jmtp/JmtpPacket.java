/*
 * Self-typed packet exposing its definition and whether it has an ack.
 */
package com.jd.evlerix.transport.jmtp;

public interface JmtpPacket<T extends JmtpPacket<T>> {

    JmtpPacketDefine<T> define();

    boolean hasAck();

}
