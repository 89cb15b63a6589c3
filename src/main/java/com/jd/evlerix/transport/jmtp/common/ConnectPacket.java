/*
 * Contract for the connection handshake packet: protocol name and version, heartbeat interval,
 * serialization type, application and instance ids, plus free-form string tags.
 */
package com.jd.evlerix.transport.jmtp.common;

import com.jd.evlerix.transport.jmtp.JmtpPacket;

import java.util.Map;

/**
 * 链接数据包
 */
public interface ConnectPacket<T extends ConnectPacket<T>> extends JmtpPacket<T> {

    String getProtocolName();

    short getProtocolVersion();

    short getHeartbeatSeconds();

    short getSerializeType();

    int getApplicationId();

    int getInstanceId();

    Map<String, String> getTags();
}
