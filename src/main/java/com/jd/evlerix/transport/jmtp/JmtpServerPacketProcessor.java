/*
 * Handles server channel packets for the protocol it declares.
 */
package com.jd.evlerix.transport.jmtp;

public interface JmtpServerPacketProcessor {

    JmtpProtocolDefine protocolDefine();

    void onPacket(JmtpServerChannelContext serverChannelContext, JmtpPacket packet);
}
