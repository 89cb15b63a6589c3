/*
 * Encodes and decodes a connect acknowledgement body: a result code, a message only on failure, an
 * optional retry delay and an optional redirect URL. Whether the optional fields are present is
 * not written in the body. getFixedHeader records it in the header's flag bits, and decode reads
 * those bits. The conditions in encodeBody and getFixedHeader must agree, or decode misreads the
 * body.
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
import com.jd.evlerix.transport.jmtp.v1.packet.ConnectAck;

import java.io.InputStream;

public class ConnectAckPacketCodec implements JmtpPacketCodec<ConnectAck> {
    public final static ConnectAckPacketCodec INSTANCE = new ConnectAckPacketCodec();

    /**
     * Bit 0 marks a redirect URL and bit 1 a retry delay, the only bits ConnectAckPacketDefine's
     * checkFlag lets through.
     */
    private CodecUtils.BooleanFlag redirectFlag = CodecUtils.booleanFlag((byte) 0b0001);
    private CodecUtils.BooleanFlag retryFlag = CodecUtils.booleanFlag((byte) 0b0010);

    @Override
    public byte[] encodeBody(ConnectAck packet) throws JmtpEncodeException {
        JmtpEncodingWriter out = new JmtpEncodingWriter();
        out.writeVarUnsignedInt(packet.getCode());
        if (packet.getCode() != 0) {
            // 失败时才有message
            out.writeVShortField(packet.getMessage(), CodecUtils.STRING_CODEC);
        }

        // Only a positive delay is written; zero or a negative value leaves it out, and
        // getFixedHeader clears the retry bit on the same test.
        int retrySeconds = packet.getRetrySeconds();
        if (retrySeconds > 0) {
            out.writeVarUnsignedShort(retrySeconds);
        }

        // A null or blank URL is left out, matching the redirect-bit test in getFixedHeader. The
        // retry value comes before the URL in both encode and decode.
        String redirectUrl = packet.getRedirectUrl();
        if (StringUtils.isNotBlank(redirectUrl)) {
            out.writeVShortField(redirectUrl, CodecUtils.STRING_CODEC);
        }
        return out.toByteArray();
    }

    @Override
    public ConnectAck decode(byte flagBits, InputStream is) throws JmtpDecodeException {

        JmtpDecodingReader in = new JmtpDecodingReader(is);
        ConnectAck connectAck = new ConnectAck();
        connectAck.setCode(in.readVarUnsignedInt());
        if (connectAck.getCode() != 0) {
            // 失败时才有message
            connectAck.setMessage(in.readVShortField(CodecUtils.STRING_CODEC));
        }
        // With flags 0b0011 both retry and redirect are read, in that order. With 0b0001 only the
        // URL is read.
        if (retryFlag.check(flagBits)) {
            connectAck.setRetrySeconds(in.readVarUnsignedShort());
        }
        if (redirectFlag.check(flagBits)) {
            connectAck.setRedirectUrl(in.readVShortField(CodecUtils.STRING_CODEC));
        }
        return connectAck;
    }

    @Override
    public byte getFixedHeader(ConnectAck packet) {
        PacketType type = packet.define().type();
        // For retrySeconds 30 and a blank redirect, only the retry flag is reported true, so the
        // header carries 0b0010 and decode reads back just the delay.
        return type.buildHeader(
                retryFlag.get(packet.getRetrySeconds() > 0),
                redirectFlag.get(StringUtils.isNotBlank(packet.getRedirectUrl())));
    }

}
