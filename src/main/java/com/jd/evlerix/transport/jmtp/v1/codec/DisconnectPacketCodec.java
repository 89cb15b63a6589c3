/*
 * Encodes and decodes a disconnect body: a result code, a message that is always present whatever
 * the code, and an optional redirect URL. The URL's presence is recorded only in header bit 0 by
 * getFixedHeader, and decode reads it back from flagBits. So the blank test used when writing and
 * the one used for the header must stay the same.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;
import com.jd.evlerix.transport.jmtp.utils.JmtpEncodingWriter;
import com.jd.evlerix.transport.jmtp.utils.StringUtils;
import com.jd.evlerix.transport.jmtp.v1.packet.Disconnect;

import java.io.InputStream;

public class DisconnectPacketCodec implements JmtpPacketCodec<Disconnect> {
    public final static DisconnectPacketCodec INSTANCE = new DisconnectPacketCodec();

    /**
     * Bit 0 is the only bit DisconnectPacketDefine's checkFlag permits.
     */
    private CodecUtils.BooleanFlag redirectFlag = CodecUtils.booleanFlag((byte) 0b0001);

    @Override
    public byte[] encodeBody(Disconnect packet) throws JmtpEncodeException {
        JmtpEncodingWriter out = new JmtpEncodingWriter();
        out.writeVarUnsignedInt(packet.getCode());
        // Unlike the acknowledgement codecs, the message is written even when the code is 0.
        out.writeVShortField(packet.getMessage(), CodecUtils.STRING_CODEC);
        String redirectUrl = packet.getRedirectUrl();
        // A null or blank URL is not written, and the header bit is cleared by the same test.
        if (StringUtils.isNotBlank(redirectUrl)) {
            out.writeVShortField(redirectUrl, CodecUtils.STRING_CODEC);
        }
        return out.toByteArray();
    }

    @Override
    public Disconnect decode(byte flagBits, InputStream is) throws JmtpDecodeException {

        JmtpDecodingReader in = new JmtpDecodingReader(is);
        Disconnect disconnect = new Disconnect();
        disconnect.setCode(in.readVarUnsignedInt());
        disconnect.setMessage(in.readVShortField(CodecUtils.STRING_CODEC));
        // Flags 0b0001 make decode read one more string as the URL; with 0 the body ends after the
        // message.
        if (redirectFlag.check(flagBits)) {
            disconnect.setRedirectUrl(in.readVShortField(CodecUtils.STRING_CODEC));
        }
        return disconnect;
    }

    @Override
    public byte getFixedHeader(Disconnect packet) {
        PacketType type = packet.define().type();
        // A URL that is not blank sets the redirect bit; otherwise the header has no flags.
        return type.buildHeader(
                redirectFlag.get(StringUtils.isNotBlank(packet.getRedirectUrl())));
    }



}
