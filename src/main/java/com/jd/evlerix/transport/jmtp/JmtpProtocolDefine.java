/*
 * Describes a protocol by name and version. It looks up packet definitions by numeric code or
 * PacketType, and builds the protocol's own connect, ping and pong packets.
 */
package com.jd.evlerix.transport.jmtp;

import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.common.PingPacket;
import com.jd.evlerix.transport.jmtp.common.PongPacket;

public interface JmtpProtocolDefine {

    /**
     * 获取协议标识符
     *
     * @return the string
     */
    String name();

    short version();

    JmtpPacketDefine packetDefine(int code);

    JmtpPacketDefine packetDefine(PacketType type);

    ConnectPacket<?> connectPacket(ConnectOption connectOption);

    PingPacket<?> pingPacket();

    PongPacket<?> pongPacket();

}
