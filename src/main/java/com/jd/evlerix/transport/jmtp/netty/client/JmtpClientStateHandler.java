/*
 * Keeps an established JMTP connection alive after the handshake. It pings when no acked packet
 * has been written for one heartbeat interval, and closes the channel when nothing is read for one
 * and a half intervals. A server disconnect packet is recorded and also closes the channel. Each
 * close feeds back into the shared context through fireClosed.
 */
package com.jd.evlerix.transport.jmtp.netty.client;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.ClientChannelState;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.common.DisconnectPacket;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;

import java.util.concurrent.TimeUnit;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.ChannelPromise;
import evlerix.shade.io.netty.handler.timeout.IdleState;
import evlerix.shade.io.netty.handler.timeout.IdleStateEvent;
import evlerix.shade.io.netty.handler.timeout.IdleStateHandler;

/**
 * 已经完成协商的心跳处理器
 */
public class JmtpClientStateHandler extends IdleStateHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpClientStateHandler.class);


    private final NettyJmtpClientChannelContext channelContext;
    private JmtpProtocolDefine protocolDefine;

    public JmtpClientStateHandler(int heartbeatSeconds, NettyJmtpClientChannelContext channelContext) {
        // Example: heartbeat 10 gives reader idle 15 and writer idle 10; heartbeat 3 gives
        // ceil(4.5) = 5.
        super((int) Math.ceil(heartbeatSeconds * 1.5) // 至少还有一次ping机会
                , heartbeatSeconds, // ping间隔
                0, TimeUnit.SECONDS);
        this.channelContext = channelContext;
    }

    private JmtpProtocolDefine getProtocolDefine(ChannelHandlerContext ctx) {
        if (protocolDefine == null) {
            protocolDefine = ctx.channel().attr(AttrKeys.JMTP_PROTOCOL_DEFINE).get();
        }
        return protocolDefine;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof DisconnectPacket) {
            DisconnectPacket disconnectPacket = (DisconnectPacket) msg;
            // Stored for the context's disconnectPacket(); the state moves only from SUCCEED, and
            // fireClosed in channelInactive then leaves SERVER_DISCONNECTED unchanged.
            ctx.channel().attr(AttrKeys.JMTP_DISCONNECT_PACKET).set(disconnectPacket);
            channelContext.updateState(ClientChannelState.SERVER_DISCONNECTED, ClientChannelState.SUCCEED);
            ctx.close();
        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Maps the current state to its closed form, e.g. SUCCEED to CHANNEL_CLOSED or
        // CLIENT_DISCONNECTING to CLIENT_DISCONNECTED.
        channelContext.fireClosed();
        super.channelInactive(ctx);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only acked packets reset the writer-idle timer, so other outbound traffic does not delay
        // the ping.
        if (msg instanceof JmtpPacket && ((JmtpPacket) msg).hasAck()) {
            super.write(ctx, msg, promise);
        } else {
            ctx.write(msg, promise);
        }
    }

    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
        IdleState state = evt.state();
        if (state == IdleState.READER_IDLE) {
            LOGGER.info("JMTP client read timeout. channel will close.");
            ctx.close(); // 超过ping间隔仍没数据过来，关闭连接
        } else if (state == IdleState.WRITER_IDLE) {
            LOGGER.debug("send ping package.");
            JmtpProtocolDefine protocolDefine = getProtocolDefine(ctx);
            // ctx.writeAndFlush starts at the handler before this one, so the ping does not pass
            // through this handler's write.
            ctx.writeAndFlush(protocolDefine.pingPacket());
        }
    }

}
