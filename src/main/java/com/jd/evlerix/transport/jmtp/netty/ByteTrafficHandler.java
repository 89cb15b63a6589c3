package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.transport.jmtp.JmtpTrafficListener;

import evlerix.shade.io.netty.buffer.ByteBuf;
import evlerix.shade.io.netty.channel.ChannelDuplexHandler;
import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.ChannelPromise;

/**
 * NETTY: reports the readable bytes of every inbound and outbound ByteBuf to the listener and
 * passes every message on unchanged. Outbound bytes are counted when written, not when the write
 * completes.
 */
public class ByteTrafficHandler extends ChannelDuplexHandler {

    private final JmtpTrafficListener listener;

    public ByteTrafficHandler(JmtpTrafficListener listener) {
        this.listener = listener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ByteBuf) {
            listener.inbound(((ByteBuf) msg).readableBytes());
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ByteBuf) {
            listener.outbound(((ByteBuf) msg).readableBytes());
        }
        super.write(ctx, msg, promise);
    }
}
