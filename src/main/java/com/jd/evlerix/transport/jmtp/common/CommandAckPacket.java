/*
 * Contract for a command acknowledgement packet: it carries a packet id, a result code, a message
 * and a payload.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 命令确认
 */
public interface CommandAckPacket<T extends CommandAckPacket<T>> extends JmtpPacket<T> {

    byte[] getPacketId();

    int getCode();

    String getMessage();

    byte[] getPayload();
}
