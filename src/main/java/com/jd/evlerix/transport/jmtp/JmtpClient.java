package com.jd.evlerix.transport.jmtp;

import com.jd.evlerix.transport.jmtp.utils.Future;
import com.jd.evlerix.transport.jmtp.utils.JmtpUrl;

/**
 * Connection lifecycle for one client. Connect, close and destroy report completion through
 * futures instead of blocking.
 */
public interface JmtpClient {
    /**
     * Handle disconnect event.
     */
    interface DisconnectEventListener {

        /**
         * On client disconnect.
         *
         * @param client   the client
         * @param clientChannelContext       the client channel context
         * @param disconnectFlag the disconnect flag
         */
        void onDisconnect(JmtpClient client, JmtpClientChannelContext clientChannelContext, int disconnectFlag);
    }

    /**
     * Connects to the configured address; the overload takes an explicit URL.
     */
    Future<JmtpClientChannelContext> connect();

    Future<JmtpClientChannelContext> connect(JmtpUrl jmtpUrl);

    Future<JmtpClientChannelContext> close();

    Future<Void> destroy();

    boolean isDestroyed();

    boolean sendPacket(JmtpPacket<?> jmtpPacket);

}
