/*
 * Serializes REPORT acknowledgements as a packet id, a variable-length unsigned result code and,
 * only when the code is nonzero, a string message. Decode reads the same fields in the same order
 * and ignores the flag bits. Because the header carries no flags, the result code alone tells the
 * reader whether a message follows.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;
import com.jd.evlerix.transport.jmtp.utils.JmtpEncodingWriter;
import com.jd.evlerix.transport.jmtp.v1.packet.ReportAck;

import java.io.InputStream;

public class ReportAckPacketCodec implements JmtpPacketCodec<ReportAck> {

    public static final ReportAckPacketCodec INSTANCE = new ReportAckPacketCodec();

    @Override
    public byte[] encodeBody(ReportAck packet) throws JmtpEncodeException {

        // The write order must match decode exactly. For example, code 0 writes only the id and
        // the code, so decode must also stop after the code; code 5 adds the message.
        JmtpEncodingWriter out = new JmtpEncodingWriter();

        // 报文标识
        out.writeTinyField(packet.getPacketId());
        // 结果码
        out.writeVarUnsignedInt(packet.getCode());
        // 指示信息
        if (packet.getCode() != 0) out.writeVShortField(packet.getMessage(), CodecUtils.STRING_CODEC);

        return out.toByteArray();
    }

    @Override
    public ReportAck decode(byte flagBits, InputStream is) throws JmtpDecodeException {

        JmtpDecodingReader in = new JmtpDecodingReader(is);

        ReportAck reportAck = new ReportAck();

        // 报文标识
        reportAck.setPacketId(in.readTinyField());
        // 结果码
        reportAck.setCode(in.readVarUnsignedInt());
        // 指示信息
        if (reportAck.getCode() != 0)
            reportAck.setMessage(in.readVShortField(CodecUtils.STRING_CODEC));

        // The message stays unset for code 0, because no message bytes are written in that case.
        return reportAck;
    }

    @Override
    public byte getFixedHeader(ReportAck packet) {
        return packet.define().type().buildHeader();
    }

}
