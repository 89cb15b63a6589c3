/*
 * Converts REPORT packets to and from bytes, with two optional body fields whose presence is
 * signalled in the fixed header's flag bits. getFixedHeader sets one flag when the packet has a
 * non-empty id and another when it names a serialization type. encodeBody writes those fields
 * under the same conditions, and decode tests the same flags before reading them. The report type
 * always follows, and the payload takes every remaining byte, so it has to come last.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;
import com.jd.evlerix.transport.jmtp.utils.JmtpEncodingWriter;
import com.jd.evlerix.transport.jmtp.v1.packet.Report;

import java.io.InputStream;

/**
 * <p>
 * REPORT报文的编码/解码器
 * </p>
 *
 */
public class ReportPacketCodec implements JmtpPacketCodec<Report> {

    public static final ReportPacketCodec INSTANCE = new ReportPacketCodec();

    /**
     * The same object sets the flag in getFixedHeader and tests it in decode, so both ends agree
     * on which bit means a packet id is present.
     */
    private CodecUtils.BooleanFlag qosFlag = CodecUtils.booleanFlag((byte) 1);

    /**
     * Paired the same way for the serialization-type field.
     */
    private CodecUtils.BooleanFlag ssFlag = CodecUtils.booleanFlag((byte) 2);

    @Override
    public byte[] encodeBody(Report packet) throws JmtpEncodeException {

        JmtpEncodingWriter out = new JmtpEncodingWriter();

        //  报文标识
        if (packet.isHighQos()) out.writeTinyField(packet.getPacketId());
        //  指定序列化
        if (packet.isSpecificSerialize()) out.writeVarUnsignedShort(packet.getSerializeType());
        //  数据类型
        out.writeVarUnsignedShort(packet.getReportType());
        //  数据内容
        out.writeAllBytes(packet.getPayload());

        return out.toByteArray();
    }

    @Override
    public Report decode(byte flagBits, InputStream is) throws JmtpDecodeException {

        JmtpDecodingReader in = new JmtpDecodingReader(is);

        Report report = new Report();

        //  报文标识
        if (qosFlag.check(flagBits)) {
            // Read only when the sender's packet had a non-empty id, since that is when
            // getFixedHeader set this flag.
            report.setPacketId(in.readTinyField());
        }
        //  指定序列化
        if (ssFlag.check(flagBits)) {
            // When the flag is absent, the Report keeps its default of -1, meaning no
            // serialization type.
            report.setSerializeType(in.readVarUnsignedShort());
        }
        //  数据类型
        report.setReportType(in.readVarUnsignedShort());
        //  数据内容
        report.setPayload(in.readAllBytes());

        return report;
    }

    @Override
    public byte getFixedHeader(Report packet) {
        // Example: a report with a non-empty id and serializeType 3 gets both flags; one with no
        // id and serializeType -1 gets neither.
        return packet.define().type().buildHeader(
                qosFlag.get(packet.isHighQos()),
                ssFlag.get(packet.isSpecificSerialize())
        );
    }

}
