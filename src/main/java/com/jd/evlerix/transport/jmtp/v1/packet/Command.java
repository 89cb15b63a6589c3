/*
 * Holds a command received from the server: an identifier, a command name and a raw payload. The
 * fields are filled through setters and read through the CommandPacket getters. Every command
 * expects an acknowledgement, and toString renders the binary fields as readable hex.
 */
package com.jd.evlerix.transport.jmtp.v1.packet;

import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.common.CommandPacket;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.v1.JmtpV1PacketDefine;

/**
 * <p>
 * 来自Server的命令
 * </p>
 *
 */
public class Command extends AbstractPacket<Command> implements CommandPacket<Command> {

    /**
     * Setters and getters store and return the caller's arrays directly, without copying.
     */
    private byte[] packetId;
    private String command;
    private byte[] payload;


    @Override
    public JmtpPacketDefine<Command> define() {
        return JmtpV1PacketDefine.COMMAND;
    }

    @Override
    public byte[] getPacketId() {
        return packetId;
    }

    public void setPacketId(byte[] packetId) {
        this.packetId = packetId;
    }

    @Override
    public String getCommand() {
        return this.command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Overrides the base default, so every command expects an acknowledgement.
     */
    @Override
    public boolean hasAck() {
        return true;
    }

    @Override
    public String toString() {
        return "<COMMAND" +
                " packetId=" + CodecUtils.readableHexString(packetId) +
                " command=" + command + ">" +
                "\n| payload: " + CodecUtils.readableHexString(payload);
    }

}
