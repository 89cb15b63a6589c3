package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

/**
 * 回复心跳数据包
 */
public interface PongPacket<T extends PongPacket<T>> extends JmtpPacket<T> {

}
