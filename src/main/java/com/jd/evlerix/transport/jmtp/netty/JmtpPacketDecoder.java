/*
 * Netty inbound decoder that turns a byte stream into JMTP packets. Each frame is a one-byte fixed
 * header whose high nibble picks the packet type and low nibble holds flags, a check byte equal to
 * the header XOR 0xFF, a variable remaining length, then that many body bytes. The packet type is
 * resolved through the protocol definition stored under AttrKeys.JMTP_PROTOCOL_DEFINE, and that
 * type's codec builds the packet. A bad check byte, unknown type or invalid flags discards the
 * buffer and closes the channel; a body not yet fully received rewinds and waits for more data.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.transport.jmtp.JmtpPacket;
import com.jd.evlerix.transport.jmtp.JmtpPacketDefine;
import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;

import java.util.List;

import evlerix.shade.io.netty.buffer.ByteBuf;
import evlerix.shade.io.netty.buffer.ByteBufInputStream;
import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.handler.codec.ByteToMessageDecoder;

/**
 * NETTY : JMTP 数据包解码器
 * TODO 需要考虑内存安全问题攻击问题
 */
public class JmtpPacketDecoder extends ByteToMessageDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(JmtpPacketDecoder.class);

    /**
     * Cached per handler instance, which ByteToMessageDecoder ties to a single channel.
     */
    private JmtpProtocolDefine protocolDefine;

    /**
     * Looks the definition up lazily so the attribute may be set after the pipeline is built, as
     * long as it is set before data arrives; while the attribute is null it is read again on each
     * call.
     */
    private JmtpProtocolDefine getProtocolDefine(ChannelHandlerContext ctx) {
        if (protocolDefine == null) {
            this.protocolDefine = ctx.channel().attr(AttrKeys.JMTP_PROTOCOL_DEFINE).get();
        }
        return this.protocolDefine;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Three bytes is the smallest frame: header, check byte and a one-byte remaining length of
        // zero. The loop decodes as many whole frames as the buffer holds.
        while (in.readableBytes() >= 3) {
            // Marks the frame start so a frame whose body is incomplete can be rewound and read
            // again when more bytes arrive.
            in.markReaderIndex();
            byte head = in.readByte(); // 固定报头
            // Example: header 0x30 must be followed by 0xCF, since 0xCF XOR 0xFF is 0x30.
            byte crc = (byte) (in.readByte() ^ (byte) 0xff); // 校验码
            if (head != crc) {
                LOGGER.debug("packet CRC check fault. channel will be close. head=" + head + " crc=" + crc);
                close(ctx, in);
                return;
            }

            // The unsigned shift plus mask yields a type from 0 to 15 even for negative header
            // bytes, e.g. header 0xA2 (-94) gives type 10.
            JmtpPacketDefine packetDefine = getProtocolDefine(ctx).packetDefine((head >>> 4) & 0xF);
            if (packetDefine == null) {
                LOGGER.debug("unsupported packet type. channel will be close. head=" + head);
                close(ctx, in);
                return;
            }

            byte flagBits = (byte) (head & 0x0F); // 标志位
            // Each packet type decides which flag nibble values it accepts.
            if (!packetDefine.checkFlag(flagBits)) {
                LOGGER.debug("invalid packet flag. channel will be close. head=" + head);
                close(ctx, in);
                return;
            }

            int remainingLength = NettyJmtpPacketCodec.decodeRemainingLength(in);
            // 如果长度为负数则表示 ByteBuf 的数据不完整
            if (remainingLength < 0) {
                return;
            }
            // 如果长度为0则表示此包只有固定报头
            if (remainingLength > 0) {
                // 检查可读取的字节数, 如果可读字节数不够则退回到 markReaderIndex() 状态
                if (in.isReadable(remainingLength)) {
                    // The stream is bounded to remainingLength bytes so the codec cannot read into
                    // the next frame; reading through it advances the buffer's reader index.
                    JmtpPacket packet = packetDefine.codec().decode(flagBits, new ByteBufInputStream(in, remainingLength));
                    out.add(packet);
                } else {
                    in.resetReaderIndex();
                    return;
                }
            } else {
                // Header-only packets are decoded with a null stream, so their codecs must not
                // read a body.
                JmtpPacket controlPacket = packetDefine.codec().decode(flagBits, null);
                out.add(controlPacket);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only JmtpDecodeException closes the channel here (the decoder hands it on wrapped in a
        // DecoderException); anything else gets the default handling.
        if (cause instanceof JmtpDecodeException || cause.getCause() instanceof JmtpDecodeException) {
            ctx.close();
            LOGGER.warn("Jmtp common decode fault. channel close. remote={}", ctx.channel().remoteAddress(), cause);
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    /**
     * Skips every readable byte so nothing remains for the decode loop or ByteToMessageDecoder to
     * process before the channel closes.
     */
    private void close(ChannelHandlerContext ctx, ByteBuf in) {
        in.skipBytes(in.readableBytes());
        ctx.close();
    }
}
