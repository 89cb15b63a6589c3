/*
 * Contract for a command packet carrying a packet id, a command string and an opaque payload.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 命令数据包
 */
public interface CommandPacket<T extends CommandPacket<T>> extends JmtpPacket<T> {

    byte[] getPacketId();

    String getCommand();

    byte[] getPayload();
}
