/*
 * Duplex handler that logs, at debug level, each JMTP packet read from or written to the channel,
 * prefixed with a label and the value of a caller-chosen channel attribute, then passes the
 * message on unchanged. Messages of other types pass through without logging.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpPacket;

import evlerix.shade.io.netty.channel.ChannelDuplexHandler;
import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.ChannelPromise;
import evlerix.shade.io.netty.util.AttributeKey;

/**
 * NETTY ：用于输出收到数据包和发送数据包的日志
 */
public class JmtpPacketLogger extends ChannelDuplexHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpPacketLogger.class);

    private final String prefix;
    /**
     * Key of the channel attribute printed in each log line, such as a channel context key from
     * AttrKeys; its value is printed as-is, including when it is null.
     */
    private final AttributeKey<?> attributeKey;

    public JmtpPacketLogger(String prefix, AttributeKey<?> attributeKey) {
        this.prefix = prefix;
        this.attributeKey = attributeKey;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof JmtpPacket) {
            LOGGER.debug("{}: <<< RECEIVE JMTP PACKET. {}\n{}", prefix, ctx.channel().attr(attributeKey).get(), msg);
        }
        // Forwarding happens for every message, so logging never stops a read or write from
        // reaching the next handler.
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof JmtpPacket) {
            LOGGER.debug("{}: >>> SEND JMTP PACKET. {}\n{}", prefix, ctx.channel().attr(attributeKey).get(), msg);
        }
        super.write(ctx, msg, promise);
    }
}
