/*
 * Encodes and decodes PONG packets, which consist of the fixed header alone. Encoding yields no
 * body, decoding reads nothing from the stream, and the header byte comes from the packet type
 * with no flag bits.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.v1.packet.Pong;

import java.io.InputStream;

/**
 * <p>
 * PONG报文的编码/解码器
 * </p>
 *
 */
public class PongPacketCodec implements JmtpPacketCodec<Pong> {

    public static final PongPacketCodec INSTANCE = new PongPacketCodec();

    /**
     * Returned by every decode call; one object can be shared because a PONG has no fields to
     * fill.
     */
    private static final Pong PONG_INSTANCE = new Pong();

    @Override
    public byte[] encodeBody(Pong packet) throws JmtpEncodeException {
        // PONG无载荷，返回null
        return null;
    }

    @Override
    public Pong decode(byte flagBits, InputStream is) throws JmtpDecodeException {
        // 整个报文中只有PONG头，因此一律返回同一实例PONG_INSTANCE。
        return PONG_INSTANCE;
    }

    @Override
    public byte getFixedHeader(Pong packet) {
        return packet.define().type().buildHeader();
    }

}
