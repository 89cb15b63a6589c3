package com.jd.evlerix.transport.jmtp;

/**
 * The enum Packet type.
 *
 */
public enum PacketType {

    /**
     * 连接请求包
     */
    CONNECT((byte) 0x01),

    /**
     * 连接响应包
     */
    CONNECT_ACK((byte) 0x02),
    /**
     * PING心跳包，发起心跳
     */
    PING((byte) 0x03),
    /**
     * PONG
     */
    PONG((byte) 0x04),
    /**
     * 断开连接请求包
     */
    DISCONNECT((byte) 0x05),
    /**
     * 数据包
     */
    REPORT((byte) 0x06), REPORT_ACK((byte) 0x07),

    // server cmd type
    /**
     * 命令包
     */
    COMMAND((byte) 0x08), COMMAND_ACK((byte) 0x09);

    /**
     * The Code.
     */
    final byte code;

    /**
     * The Header bits.
     */
    final byte headerBits;

    /**
     * Instantiates a new Packet type.
     *
     * @param code the code
     */
    PacketType(byte code) {
        this.code = code;
        // The type code goes in the high nibble, leaving the low four bits for flags: PING 0x03
        // becomes 0x30. Codes 0x08 and up set the sign bit, so COMMAND gives 0x80, which is -128
        // as a byte.
        this.headerBits = (byte) (code << 4);
    }

    /**
     * True when the packet's definition reports this type.
     */
    public boolean check(JmtpPacket packet) {
        return packet.define()
                .type() == this;
    }

    /**
     * Code byte.
     *
     * @return the byte
     */
    public byte code() {
        return this.code;
    }


    /**
     * Flags are ORed onto the type bits unmasked, so each must stay within 0x0F. PING with flag
     * 0x02 gives 0x32.
     */
    public byte buildHeader(byte... flags) {
        byte header = headerBits;
        for (byte flag : flags) {
            header |= flag;
        }
        return header;
    }
}
