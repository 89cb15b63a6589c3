/*
 * Heartbeat reply with no fields. It keeps the base class answer of no acknowledgement, and
 * INSTANCE offers a shared object for callers.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.PongPacket;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 心跳响应报文
 * </p>
 *
 */
public class Pong extends AbstractPacket<Pong> implements PongPacket<Pong> {

    public static final Pong INSTANCE = new Pong();

    @Override
    public JmtpPacketDefine<Pong> define() {
        return JmtpV1PacketDefine.PONG;
    }

    @Override
    public String toString() {
        return "<PONG>";
    }

}
