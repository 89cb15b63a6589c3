/*
 * Describes protocol version 1 as a singleton named JMTP. It delegates packet-definition lookups
 * to JmtpV1PacketDefine's code table and builds the connect, ping and pong packets a session
 * sends.
 */
package com.jd.evlerix.transport.jmtp.v1;

import com.jd.evlerix.transport.jmtp.ConnectOption;
import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.common.PingPacket;
import com.jd.evlerix.transport.jmtp.common.PongPacket;
import com.jd.evlerix.transport.jmtp.v1.packet.Connect;
import com.jd.evlerix.transport.jmtp.v1.packet.Ping;
import com.jd.evlerix.transport.jmtp.v1.packet.Pong;

public class JmtpV1ProtocolDefine implements JmtpProtocolDefine {
    public final static JmtpV1ProtocolDefine INSTANCE = new JmtpV1ProtocolDefine();

    private JmtpV1ProtocolDefine() {
    }

    @Override
    public String name() {
        return "JMTP";
    }

    @Override
    public short version() {
        return 1;
    }

    @Override
    public JmtpPacketDefine packetDefine(int code) {
        // Returns null for a code outside 0 to 15 or one with no definition, as get does.
        return JmtpV1PacketDefine.get(code);
    }

    @Override
    public JmtpPacketDefine packetDefine(PacketType packetType) {
        // Goes through the type's code, so it finds the same definition as packetDefine(code).
        return JmtpV1PacketDefine.get(packetType.code());
    }

    @Override
    public ConnectPacket<?> connectPacket(ConnectOption option) {
        // A fresh Connect is built on each call. Name and version come from this definition so
        // they always match it, and the remaining fields are copied from option.
        Connect connect = new Connect();

        connect.setProtocolName(this.name());
        connect.setProtocolVersion(version());
        connect.setHeartbeatSeconds(option.getHeartbeatSeconds());
        connect.setSerializeType(option.getSerializeType());

        connect.setApplicationId(option.getApplicationId());
        connect.setInstanceId(option.getInstanceId());
        connect.setTags(option.getTags());
        return connect;
    }

    /**
     * Ping and pong return shared instances rather than new objects, so every caller gets the same
     * object.
     */
    @Override
    public PingPacket<?> pingPacket() {
        return Ping.INSTANCE;
    }

    @Override
    public PongPacket<?> pongPacket() {
        return Pong.INSTANCE;
    }


}
