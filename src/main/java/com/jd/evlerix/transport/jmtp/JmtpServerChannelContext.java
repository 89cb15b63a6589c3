/*
 * Server-side view of one client connection. It sends packets, decides acceptance of a connect
 * packet together with its ack, and reports whether the connection was accepted. It exposes the
 * client's tags, address and connect packet, holds a caller-defined attachment, and registers
 * trackers told on channel close.
 */
package com.jd.evlerix.transport.jmtp;

import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;

import java.util.Map;

/**
 * The interface server channel context.
 *
 */
public interface JmtpServerChannelContext {


    /**
     * Close tracker
     */
    interface CloseTracker {

        /**
         * On close.
         *
         * @param ctx the context
         */
        void onChannelClose(JmtpServerChannelContext ctx);
    }

    void sendPacket(JmtpPacket packet);

    JmtpProtocolDefine protocolDefine();

    void close();

    boolean accept(ConnectPacket<?> connect, ConnectAckPacket<?> connectAck);

    boolean isAccepted();

    void addCloseTracker(CloseTracker closeTracker);

    void setAttachment(Object attachment);

    <T> T getAttachment();

    Map<String,String> getClientTags();

    String getClientAddress();

    ConnectPacket<?> connectPacket();

}
