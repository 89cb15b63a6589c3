/*
 * Heartbeat request with no fields, so the shared INSTANCE can stand for every ping. Unlike the
 * base default, hasAck returns true because a ping expects a reply.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.PingPacket;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 心跳请求报文
 * </p>
 *
 */
public class Ping extends AbstractPacket<Ping> implements PingPacket<Ping> {

    public static final Ping INSTANCE = new Ping();

    @Override
    public JmtpPacketDefine<Ping> define() {
        return JmtpV1PacketDefine.PING;
    }

    @Override
    public boolean hasAck() {
        return true;
    }

    @Override
    public String toString() {
        return "<PING>";
    }

}
