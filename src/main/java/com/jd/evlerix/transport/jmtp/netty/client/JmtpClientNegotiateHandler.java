/*
 * Runs the client side of the JMTP handshake. On channel activation it sends a connect packet
 * built from the connect options. A connect ack with code 0 marks the shared context SUCCEED,
 * completes the connect future and replaces this handler with the heartbeat handler. Any other
 * code, or a closed channel, fails the future instead. The inherited reader-idle timeout serves as
 * the handshake deadline.
 */
package com.jd.evlerix.transport.jmtp.netty.client;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.ClientChannelState;
import com.jd.evlerix.transport.jmtp.ConnectOption;
import com.jd.evlerix.transport.jmtp.JmtpClientChannelContext;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.common.ConnectAckPacket;
import com.jd.evlerix.transport.jmtp.common.ConnectPacket;
import com.jd.evlerix.transport.jmtp.exception.JmtpConnectException;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;
import com.jd.evlerix.transport.jmtp.utils.SimpleFutureImpl;

import java.util.concurrent.TimeUnit;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.ChannelPromise;
import evlerix.shade.io.netty.handler.timeout.IdleState;
import evlerix.shade.io.netty.handler.timeout.IdleStateEvent;
import evlerix.shade.io.netty.handler.timeout.IdleStateHandler;

/**
 * JMTP客户端协商处理器
 */
public class JmtpClientNegotiateHandler extends IdleStateHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpClientNegotiateHandler.class);

    private final ConnectOption connectOption;
    private final SimpleFutureImpl<JmtpClientChannelContext> connectFuture;
    private final NettyJmtpClientChannelContext channelContext;
    private JmtpProtocolDefine protocolDefine;

    /**
     * timeout is the reader-idle time in seconds; writer and all-idle times of 0 disable those
     * checks in IdleStateHandler.
     */
    public JmtpClientNegotiateHandler(int timeout,
                                      ConnectOption connectOption,
                                      NettyJmtpClientChannelContext channelContext,
                                      SimpleFutureImpl<JmtpClientChannelContext> connectFuture) {
        super(timeout, 0, 0, TimeUnit.SECONDS);
        this.connectOption = connectOption;
        this.connectFuture = connectFuture;
        this.channelContext = channelContext;
    }

    /**
     * Caches the channel attribute on first use; it must be set before channelActive, which
     * dereferences the result at once.
     */
    private JmtpProtocolDefine getProtocolDefine(ChannelHandlerContext ctx) {
        if (protocolDefine == null) {
            protocolDefine = ctx.channel().attr(AttrKeys.JMTP_PROTOCOL_DEFINE).get();
        }
        return protocolDefine;
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ConnectAckPacket) {
            ConnectAckPacket connectAck = (ConnectAckPacket) msg;
            // Kept on the channel so the context's connectAckPacket() can return it later.
            ctx.channel().attr(AttrKeys.JMTP_CONNECT_ACK_PACKET).set(connectAck);

            if (connectAck.getCode() == 0) {
                // 连接成功，移除握手处理器
                channelContext.updateState(ClientChannelState.SUCCEED, ClientChannelState.CONNECTING);
                connectFuture.complete(true, channelContext, null);
                ctx.channel().pipeline().replace(this, "ClientStateHandler",
                        new JmtpClientStateHandler(connectOption.getHeartbeatSeconds(), channelContext));
            } else {
                // After the close, channelInactive calls fireClosed, which finds
                // CONNECT_ACK_REJECTED in none of its source states and leaves it; the future is
                // already complete and is not completed again.
                channelContext.updateState(ClientChannelState.CONNECT_ACK_REJECTED, ClientChannelState.CONNECTING);
                connectFuture.complete(false, channelContext, new JmtpConnectException("connect fault", connectAck));
                ctx.close();
            }
        } else {
            // Passing through IdleStateHandler makes any other inbound message count as a read,
            // which restarts the handshake timer.
            super.channelRead(ctx, msg);
        }
    }

    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        JmtpProtocolDefine protocolDefine = getProtocolDefine(ctx);
        ConnectPacket<?> connectPacket = protocolDefine.connectPacket(connectOption);
        ctx.writeAndFlush(connectPacket);

        super.channelActive(ctx);
    }

    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        channelContext.fireClosed();
        // A handshake timeout during CONNECTING ends up here: fireClosed sets CONNECT_FAULT and
        // the future fails with "channel closed".
        if (!connectFuture.isComplete()) {
            connectFuture.complete(false, channelContext, new JmtpConnectException("channel closed", null));
        }
        super.channelInactive(ctx);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only packets that expect an ack go through IdleStateHandler's write tracking; all others
        // go straight to the next outbound handler.
        if (msg instanceof JmtpPacket && ((JmtpPacket) msg).hasAck()) {
            super.write(ctx, msg, promise);
        } else {
            ctx.write(msg, promise);
        }
    }

    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
        IdleState state = evt.state();
        if (state == IdleState.READER_IDLE) {
            LOGGER.info("jmtp client connect timeout.");
            // No ack arrived within the timeout; closing leads to channelInactive, which fails the
            // connect future.
            ctx.close();
        } else if (state == IdleState.WRITER_IDLE) {
            LOGGER.debug("send ping package.");
            JmtpProtocolDefine protocolDefine = getProtocolDefine(ctx);
            ctx.write(protocolDefine.pingPacket());
        }
    }

}
