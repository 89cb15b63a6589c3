/*
 * Hands each decoded packet to the processors registered for the channel's negotiated protocol. On
 * the first packet it creates the channel's NettyJmtpServerChannelContext and publishes it as a
 * channel attribute. It also filters allPacketProcessors once, by protocol define. Both results
 * are cached in fields, so an instance must serve a single channel.
 */
package com.jd.evlerix.transport.jmtp.netty.server;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.JmtpServerPacketProcessor;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.SimpleChannelInboundHandler;

public class JmtpServerPacketHandler extends SimpleChannelInboundHandler<JmtpPacket> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpServerPacketHandler.class);

    private final List<JmtpServerPacketProcessor> allPacketProcessors;

    private List<JmtpServerPacketProcessor> matchedPacketProcessors;

    private NettyJmtpServerChannelContext channelCtx;

    public JmtpServerPacketHandler(List<JmtpServerPacketProcessor> allPacketProcessors) {
        this.allPacketProcessors = allPacketProcessors;
    }

    private NettyJmtpServerChannelContext getChannelCtx(ChannelHandlerContext ctx) {
        if (channelCtx == null) {
            channelCtx = new NettyJmtpServerChannelContext(ctx.channel());
            // Publishing the context lets JmtpServerStateHandler find it for close events and
            // logging.
            ctx.channel().attr(AttrKeys.JMTP_SERVER_CHANNEL_CONTEXT).set(channelCtx);
        }
        return channelCtx;
    }

    private Collection<JmtpServerPacketProcessor> processors(NettyJmtpServerChannelContext channelCtx) {
        // The filter runs once, on the first packet, so the protocol define must already be set by
        // the connect handler; later changes to it are not seen.
        if (matchedPacketProcessors == null) {
            JmtpProtocolDefine protocolDefine = channelCtx.protocolDefine();
            matchedPacketProcessors = new ArrayList<>();
            for (JmtpServerPacketProcessor processor : allPacketProcessors) {
                if (processor.protocolDefine().equals(protocolDefine)) {
                    matchedPacketProcessors.add(processor);
                }
            }
        }
        return matchedPacketProcessors;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, JmtpPacket msg) throws Exception {
        NettyJmtpServerChannelContext channelCtx = getChannelCtx(ctx);

        for (JmtpServerPacketProcessor processor : processors(channelCtx)) {
            // A failing processor is logged and skipped so the remaining processors still get the
            // packet.
            try {
                processor.onPacket(channelCtx, msg);
            } catch (Exception e) {
                LOGGER.error("process JMTP packet error !!! packet={}", msg, e);
            }
        }
    }
}
