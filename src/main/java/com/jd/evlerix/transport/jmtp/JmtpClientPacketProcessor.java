/*
 * Callback handling a packet received on a client channel.
 */
package com.jd.evlerix.transport.jmtp;

public interface JmtpClientPacketProcessor {

    void onPacket(JmtpClientChannelContext clientChannelContext, JmtpPacket packet);
}
