/*
 * Wraps a Netty channel as a JMTP client connection and holds its lifecycle state, starting at
 * CONNECTING. The handshake and heartbeat handlers move the state through updateState and
 * fireClosed, and each successful compare-and-set is reported to the StateTracker. Sending is
 * allowed only in SUCCEED on an active channel. Connect-ack and disconnect packets are read back
 * from channel attributes that the handlers write.
 */
package com.jd.evlerix.transport.jmtp.netty.client;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.ClientChannelState;
import com.jd.evlerix.transport.jmtp.JmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.common.DisconnectPacket;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;
import com.jd.evlerix.transport.jmtp.utils.Future;
import com.jd.evlerix.transport.jmtp.utils.SimpleFutureImpl;

import java.util.concurrent.atomic.AtomicReference;

import evlerix.shade.io.netty.channel.Channel;
import evlerix.shade.io.netty.channel.ChannelFuture;
import evlerix.shade.io.netty.channel.ChannelFutureListener;

/**
 * Netty使用的客户端连接上下文
 */
public class NettyJmtpClientChannelContext implements JmtpClientChannelContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(NettyJmtpClientChannelContext.class);


    private final Channel channel;
    private final JmtpProtocolDefine protocolDefine;
    /**
     * Changed only by compare-and-set in updateState, so concurrent transitions out of the same
     * state have exactly one winner.
     */
    private volatile AtomicReference<ClientChannelState> state = new AtomicReference<ClientChannelState>(
            ClientChannelState.CONNECTING);
    private final StateTracker stateTracker;

    public NettyJmtpClientChannelContext(Channel channel, JmtpProtocolDefine protocolDefine, StateTracker stateTracker) {
        this.channel = channel;
        this.protocolDefine = protocolDefine;
        this.stateTracker = stateTracker;
    }

    /**
     * writeAndFlush is asynchronous, so true means only that the packet was handed to the channel,
     * not that it was written.
     */
    public boolean sendPacket(JmtpPacket packet) {
        if (isActive()) {
            try {
                channel.writeAndFlush(packet);
                return true;
            } catch (Exception e) {
                LOGGER.warn("send JMTP packet fault. channel={} packet={}", channel, packet, e);
                return false;
            }
        } else {
            return false;
        }
    }

    public JmtpProtocolDefine protocolDefine() {
        return protocolDefine;
    }

    public boolean isActive() {
        return state.get() == ClientChannelState.SUCCEED && channel.isActive();
    }

    public ClientChannelState state() {
        return state.get();
    }

    /**
     * Tries each old state in order and applies the first that matches; e.g. close() in CONNECTING
     * fails the SUCCEED match, then succeeds on CONNECTING. Tracker errors are logged and do not
     * undo the change. False means the current state was none of oldStates.
     */
    public boolean updateState(ClientChannelState newState, ClientChannelState... oldStates) {
        for (ClientChannelState oldState : oldStates) {
            if (state.compareAndSet(oldState, newState)) {
                LOGGER.info("JmtpClientChannelContext state changed. ( {} -> {} ) ctx={}", oldState, newState, this);
                try {
                    stateTracker.onStateChange(this, newState);
                } catch (Exception e) {
                    LOGGER.error("invoke JmtpClientChannelContext.StateTracker error. newState={} ctx={}", newState,
                            this, e);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Short-circuits, so at most one transition applies. States outside the three sources, such as
     * CONNECT_ACK_REJECTED or SERVER_DISCONNECTED, are left as they are and return false, as does
     * a repeat call.
     */
    public boolean fireClosed() {
        return updateState(ClientChannelState.CONNECT_FAULT, ClientChannelState.CONNECTING)
                || updateState(ClientChannelState.CLIENT_DISCONNECTED, ClientChannelState.CLIENT_DISCONNECTING)
                || updateState(ClientChannelState.CHANNEL_CLOSED, ClientChannelState.SUCCEED);
    }

    /**
     * Returns null until the handshake handler stores an ack, since an unset Netty attribute reads
     * as null.
     */
    public ConnectAckPacket<?> connectAckPacket() {
        return channel.attr(AttrKeys.JMTP_CONNECT_ACK_PACKET).get();
    }

    public DisconnectPacket<?> disconnectPacket() {
        return channel.attr(AttrKeys.JMTP_DISCONNECT_PACKET).get();
    }

    public Future<JmtpClientChannelContext> close() {
        final SimpleFutureImpl<JmtpClientChannelContext> closeFuture = SimpleFutureImpl.create(this);
        // The channel close later triggers channelInactive, whose fireClosed moves
        // CLIENT_DISCONNECTING to CLIENT_DISCONNECTED.
        if (updateState(ClientChannelState.CLIENT_DISCONNECTING, ClientChannelState.SUCCEED,
                ClientChannelState.CONNECTING)) {
            channel.close().addListener(new ChannelFutureListener() {
                public void operationComplete(ChannelFuture future) throws Exception {
                    closeFuture.complete(future.isSuccess(), NettyJmtpClientChannelContext.this, future.cause());
                }
            });
        } else {
            // Any other state means closing already started or ended, so the future succeeds at
            // once without touching the channel.
            closeFuture.complete(true, this, null);
        }
        return closeFuture;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[id:" + hashCode()
                + ", L:" + channel.localAddress() + " - R:" + channel.remoteAddress() + "]";
    }

    /**
     * Netty客户端连接上下文状态跟踪器
     */
    public static interface StateTracker {
        /**
         * Called on the thread that won the transition, once per successful updateState.
         */
        void onStateChange(NettyJmtpClientChannelContext ctx, ClientChannelState newState);
    }
}
