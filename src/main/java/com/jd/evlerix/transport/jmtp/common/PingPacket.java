package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 发送心跳数据包
 */
public interface PingPacket<T extends PingPacket<T>> extends JmtpPacket<T> {

}
