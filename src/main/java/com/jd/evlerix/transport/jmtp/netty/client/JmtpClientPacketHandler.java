/*
 * Fans each inbound JMTP packet out to a list of packet processors, keeping one processor's
 * failure from affecting the others, and logs pipeline exceptions before passing them on.
 */
package com.jd.evlerix.transport.jmtp.netty.client;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpClientPacketProcessor;
import com.jd.evlerix.transport.jmtp.JmtpPacket;

import java.util.List;

import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.SimpleChannelInboundHandler;

/**
 * JMTP协议处理器，负责：
 * 1. push包接收
 * 2. 底层协议异常出处理（包解析异常，未定义包等）
 */
public class JmtpClientPacketHandler extends SimpleChannelInboundHandler<JmtpPacket> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpClientPacketHandler.class);

    private final List<JmtpClientPacketProcessor> packetProcessors;
    private final NettyJmtpClientChannelContext channelContext;

    public JmtpClientPacketHandler(NettyJmtpClientChannelContext channelContext,
                                   List<JmtpClientPacketProcessor> packetProcessors) {
        this.channelContext = channelContext;
        this.packetProcessors = packetProcessors;
    }

    /**
     * Processors run in list order; an exception from one is logged and swallowed so the rest
     * still receive the packet. After return, SimpleChannelInboundHandler releases the message if
     * it is reference-counted.
     */
    protected void channelRead0(ChannelHandlerContext ctx, JmtpPacket msg) throws Exception {
        for (JmtpClientPacketProcessor packetProcessor : packetProcessors) {
            try {
                packetProcessor.onPacket(channelContext, msg);
            } catch (Exception e) {
                LOGGER.error("invoke JmtpClientPacketProcessor error. packet={}", msg, e);
            }
        }
    }

    /**
     * Logs at info level, then super forwards the exception to the next handler in the pipeline.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.info("JMTP stack exception.", cause);
        super.exceptionCaught(ctx, cause);
    }

}
