/*
 * Watches an accepted connection, which gets this handler in place of ConnectTimeoutHandler. It
 * closes the channel when nothing is read within the heartbeat timeout and answers each PING with
 * a PONG. When the channel goes inactive, it fires the channel context's close trackers. SSL and
 * I/O exceptions close the channel quietly, while other exceptions pass along the pipeline. Both
 * the protocol define and the channel context come from channel attributes and are cached on first
 * use.
 */
package com.jd.evlerix.transport.jmtp.netty.server;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.handler.timeout.IdleStateEvent;
import evlerix.shade.io.netty.handler.timeout.IdleStateHandler;

public class JmtpServerStateHandler extends IdleStateHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpServerStateHandler.class);

    private NettyJmtpServerChannelContext jmtpChannelContext;

    private JmtpProtocolDefine protocolDefine;

    public JmtpServerStateHandler(int heartbeatTimeoutSeconds) {
        super(heartbeatTimeoutSeconds, 0L, 0L, TimeUnit.SECONDS);
    }

    private JmtpProtocolDefine getProtocolDefine(ChannelHandlerContext ctx) {
        if (protocolDefine == null) {
            // A null result is not cached, so the attribute is read again on the next call.
            protocolDefine = ctx.channel().attr(AttrKeys.JMTP_PROTOCOL_DEFINE).get();
        }
        return protocolDefine;
    }

    private NettyJmtpServerChannelContext getJmtpChannelContext(ChannelHandlerContext ctx) {
        if (jmtpChannelContext == null) {
            jmtpChannelContext = ctx.channel().attr(AttrKeys.JMTP_SERVER_CHANNEL_CONTEXT).get();
        }
        return jmtpChannelContext;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        //如果是ping包, 则pong
        if (msg instanceof JmtpPacket && PacketType.PING.check((JmtpPacket) msg)) {
            // The PONG comes from the negotiated protocol's packet definition; super.channelRead
            // still runs, so the ping resets the read-idle timer and moves on downstream.
            ctx.writeAndFlush(getProtocolDefine(ctx).packetDefine(PacketType.PONG).createPacket());
            super.channelRead(ctx, msg);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        NettyJmtpServerChannelContext jmtpChannelContext = getJmtpChannelContext(ctx);
        // The context is null when the channel closes before any packet reached
        // JmtpServerPacketHandler, and then there are no trackers to notify.
        if (jmtpChannelContext != null) {
            jmtpChannelContext.fireCloseEvent();
        }
        super.channelInactive(ctx);
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
        // The timeout is the client's heartbeat times 1.5, rounded up, as set in accept.
        ctx.close();

        if (LOGGER.isInfoEnabled()) {
            NettyJmtpServerChannelContext jmtpChannelContext = getJmtpChannelContext(ctx);
            if (jmtpChannelContext != null) {
                LOGGER.info("client time out. channel close. {}", jmtpChannelContext);
            } else {
                LOGGER.info("client time out. channel close. {}", ctx.channel().remoteAddress());
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (cause instanceof SSLException) {
            ctx.close();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("SSLException: '{}'. channel close. remote={}", cause.getMessage(), ctx.channel().remoteAddress());
            }
        } else if (cause instanceof IOException) {
            ctx.close();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("IOException: '{}'. channel close. remote={}", cause.getMessage(), ctx.channel().remoteAddress());
            }
        } else {
            // All other exceptions go to the next handler.
            super.exceptionCaught(ctx, cause);
        }
    }
}
