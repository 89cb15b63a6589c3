/*
 * Netty outbound encoder that writes a JMTP packet as header byte, check byte (header XOR 0xFF),
 * remaining length and body, using the codec from the packet's own definition. A packet with no
 * body is written as header, check byte and a single zero length byte. If encoding throws, the
 * writer index is rolled back and the error is logged, so no partial frame is left in the buffer
 * and the exception is not passed on.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;

import evlerix.shade.io.netty.buffer.ByteBuf;
import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.handler.codec.MessageToByteEncoder;

/**
 * NETTY : JMTP 数据包编码器
 */
public class JmtpPacketEncoder extends MessageToByteEncoder<JmtpPacket> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpPacketEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, JmtpPacket msg, ByteBuf out) {
        // Marks where this packet begins so a failure can drop the bytes already written for it.
        out.markWriterIndex();
        try {
            JmtpPacketCodec codec = msg.define().codec();
            // 写入固定报头
            byte head = codec.getFixedHeader(msg);
            out.writeByte(head);

            // 写入校验码
            out.writeByte(head ^ 0xFF);

            // 计算消息正文并写入正文长度
            byte[] bodyBytes = codec.encodeBody(msg);
            if (bodyBytes == null || bodyBytes.length == 0) {
                // A single zero byte is the remaining length for an empty body, which the decoder
                // treats as a header-only packet.
                out.writeByte(0);
                return;
            }

            // 写入剩余长度
            NettyJmtpPacketCodec.encodeRemainingLength(bodyBytes.length, out);

            // 写入消息正文
            out.writeBytes(bodyBytes);
        } catch (Exception e) {
            out.resetWriterIndex();
            LOGGER.error("Encode JMTP packet fault !!! packet={}", msg, e);
        }
    }
}
