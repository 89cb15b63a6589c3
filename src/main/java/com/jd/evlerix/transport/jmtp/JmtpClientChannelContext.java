/*
 * Client connection view: protocol, liveness, state and packet sending.
 */
package com.jd.evlerix.transport.jmtp;

public interface JmtpClientChannelContext {

    JmtpProtocolDefine protocolDefine();

    boolean isActive();

    ClientChannelState state();

    boolean sendPacket(JmtpPacket packet);

}
