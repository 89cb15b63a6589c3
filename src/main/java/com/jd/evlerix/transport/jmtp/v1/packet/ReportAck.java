/*
 * Holds the v1 report acknowledgement: the id of the acknowledged report as raw bytes, a result
 * code and a message. define() binds the instance to REPORT_ACK. toString renders the id through
 * CodecUtils.readableHexString so that binary ids stay legible in logs.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.ReportAckPacket;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 上报确认报文
 * </p>
 *
 */
public class ReportAck extends AbstractPacket<ReportAck> implements ReportAckPacket<ReportAck> {

    /**
     * Stored and returned as given, not copied.
     */
    private byte[] packetId;
    /**
     * Plain int, so an acknowledgement whose code was never set reads as 0.
     */
    private int code;
    private String message;


    @Override
    public JmtpPacketDefine<ReportAck> define() {
        return JmtpV1PacketDefine.REPORT_ACK;
    }

    @Override
    public byte[] getPacketId() {
        return packetId;
    }

    public void setPacketId(byte[] packetId) {
        this.packetId = packetId;
    }

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // The id is the only field passed through a helper, because its bytes would print as an
        // array reference otherwise.
        return "<REPORT_ACK" +
                " packetId=" + CodecUtils.readableHexString(packetId) +
                " code=" + code +
                " message=" + message + ">";
    }

}
