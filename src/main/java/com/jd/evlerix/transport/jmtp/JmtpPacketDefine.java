/*
 * Describes one packet kind: type, code, flag check, factory, codec and protocol.
 */
package com.jd.evlerix.transport.jmtp;

public interface JmtpPacketDefine<T extends JmtpPacket<T>> {

    PacketType type();

    byte code();

    boolean checkFlag(byte flag);

    T createPacket();

    JmtpPacketCodec<T> codec();

    JmtpProtocolDefine protocolDefine();
}
