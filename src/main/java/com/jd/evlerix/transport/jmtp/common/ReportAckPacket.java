/*
 * Contract for acknowledging a report packet, with a packet id, a code and a message.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 上报确认
 */
public interface ReportAckPacket<T extends ReportAckPacket<T>> extends JmtpPacket<T> {

    byte[] getPacketId();

    int getCode();

    String getMessage();
}
