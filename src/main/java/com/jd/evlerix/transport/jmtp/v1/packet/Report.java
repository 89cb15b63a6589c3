/*
 * Models a reported event: a report type, a raw payload, and two optional parts whose presence is
 * derived from their values. A non-empty packet id makes the report high QoS, which also makes it
 * expect an acknowledgement. A serialization type of zero or more marks it as specifically
 * serialized. The codec uses these two checks to choose flag bits and fields.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.ReportPacket;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 事件上报报文
 * </p>
 *
 */
public class Report extends AbstractPacket<Report> implements ReportPacket<Report> {

    private byte[] packetId;
    private short reportType;
    // 负值表示未指定序列化方式
    private short serializeType = -1;
    private byte[] payload;


    @Override
    public JmtpPacketDefine<Report> define() {
        return JmtpV1PacketDefine.REPORT;
    }

    @Override
    public byte[] getPacketId() {
        return packetId;
    }

    public void setPacketId(byte[] packetId) {
        this.packetId = packetId;
    }

    @Override
    public short getReportType() {
        return reportType;
    }

    public void setReportType(short reportType) {
        this.reportType = reportType;
    }

    @Override
    public short getSerializeType() {
        return this.serializeType;
    }

    public void setSerializeType(short serializeType) {
        this.serializeType = serializeType;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public boolean isHighQos() {
        // Null and a zero-length array both count as no id; for example, new byte[0] gives false.
        return packetId != null && packetId.length > 0;
    }

    @Override
    public boolean isSpecificSerialize() {
        // Zero counts as specified; only negative values, such as the default -1, mean none.
        return this.serializeType >= 0;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public boolean hasAck() {
        // A report without an id therefore expects no acknowledgement.
        return isHighQos();
    }

    @Override
    public String toString() {
        return "<REPORT" +
                " packetId=" + CodecUtils.readableHexString(packetId) +
                " reportType=" + reportType +
                " serializeType=" + serializeType + ">" +
                "\n| payload: " + CodecUtils.readableHexString(payload);
    }

}
