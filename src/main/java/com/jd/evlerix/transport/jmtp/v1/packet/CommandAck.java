/*
 * Plain V1 packet whose four fields are filled through setters and read through the
 * CommandAckPacket getters; define() ties every instance to the shared COMMAND_ACK definition. No
 * field is checked, so code stays 0 and the others stay null until set.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.CommandAckPacket;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 命令确认报文, carrying the packetId of the COMMAND it answers
 * </p>
 *
 */
public class CommandAck extends AbstractPacket<CommandAck> implements CommandAckPacket<CommandAck> {

    /**
     * Arrays are stored and returned as given, not copied.
     */
    private byte[] packetId;
    private int code;
    private String message;
    private byte[] payload;


    @Override
    public JmtpPacketDefine<CommandAck> define() {
        return JmtpV1PacketDefine.COMMAND_ACK;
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
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // packetId and payload go through CodecUtils.readableHexString, while message is
        // concatenated directly, so an unset message prints as "null"; the payload goes on its own
        // line after "\n| ".
        return "<COMMAND_ACK" +
                " packetId=" + CodecUtils.readableHexString(packetId) +
                " code=" + code +
                " message=" + message + ">" +
                "\n| payload: " + CodecUtils.readableHexString(payload);
    }

}
