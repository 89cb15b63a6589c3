/*
 * Ping packets have no body. encodeBody returns null, and decode ignores both the stream and the
 * flag bits and hands back one Ping held by this codec.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.v1.packet.Ping;

import java.io.InputStream;

public class PingPacketCodec implements JmtpPacketCodec<Ping> {
    public final static PingPacketCodec INSTANCE = new PingPacketCodec();

    @Override
    public byte[] encodeBody(Ping packet) throws JmtpEncodeException {
        // Returns null rather than an empty array for the empty body.
        return null;
    }

    /**
     * This decoded Ping is a separate object from the Ping.INSTANCE that JmtpV1ProtocolDefine
     * hands out.
     */
    private static final Ping PING_INSTANCE = new Ping();

    @Override
    public Ping decode(byte flagBits, InputStream is) throws JmtpDecodeException {
        // No bytes are read from the stream, and every decode returns the same object.
        return PING_INSTANCE;
    }


    @Override
    public byte getFixedHeader(Ping packet) {
        // No flag bits are set, as the inherited checkFlag for Ping accepts only zero.
        return packet.define().type().buildHeader();
    }

}
