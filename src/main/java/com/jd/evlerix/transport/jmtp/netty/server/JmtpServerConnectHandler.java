/*
 * Guards the start of a connection so that only a CONNECT packet for a known protocol gets
 * through. Incoming bytes are gathered in cumulation until one whole CONNECT frame has arrived.
 * The handler then checks the head byte against its complement and checks the packet type. It
 * reads the protocol name and version and matches them against protocolDefines. On a match it
 * stores the define in a channel attribute, removes itself from the pipeline and passes the
 * untouched frame on. Otherwise it writes a fixed CONNECT_ACK and closes the channel.
 */
package com.jd.evlerix.transport.jmtp.netty.server;

import com.jd.evlerix.transport.jmtp.JmtpProtocolDefine;
import com.jd.evlerix.transport.jmtp.PacketType;
import com.jd.evlerix.transport.jmtp.netty.AttrKeys;
import com.jd.evlerix.transport.jmtp.netty.NettyJmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;

import java.util.Collection;

import evlerix.shade.io.netty.buffer.ByteBuf;
import evlerix.shade.io.netty.buffer.ByteBufInputStream;
import evlerix.shade.io.netty.buffer.Unpooled;
import evlerix.shade.io.netty.channel.ChannelHandlerContext;
import evlerix.shade.io.netty.channel.ChannelInboundHandlerAdapter;
import evlerix.shade.io.netty.util.ReferenceCountUtil;

public class JmtpServerConnectHandler extends ChannelInboundHandlerAdapter {

    private static final int PACKET_MIN_SIZE = 3;

    public static final ByteBuf UNACCEPTABLE_PROTOCOL_VERSION_CONNECT_ACK_BUFFER = // CONNECT_ACK
            Unpooled.unreleasableBuffer(Unpooled.wrappedBuffer(new byte[]{
                    32, -33, 2, 1, 0
            }));


    private final Collection<JmtpProtocolDefine> protocolDefines;

    /**
     * The bytes of an incomplete first CONNECT, held until the rest arrives.
     */
    private ByteBuf cumulation;

    public JmtpServerConnectHandler(Collection<JmtpProtocolDefine> protocolDefines) {
        this.protocolDefines = protocolDefines;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ByteBuf) {
            if (cumulation != null) {
                // Prepends the bytes held back earlier so parsing restarts from the first byte of
                // the frame; the composite owns both buffers, so releasing it in finally releases
                // both.
                msg = Unpooled.wrappedBuffer(cumulation, (ByteBuf) msg);
                cumulation = null;
            }
            // Parsing reads from a slice, so msg keeps its own reader index and the whole frame,
            // header included, can be kept or forwarded intact.
            ByteBuf in = ((ByteBuf) msg).slice();

            try {
                // The minimum covers the head byte, its complement and a first length byte.
                // Shorter input is kept until more arrives.
                if (in.readableBytes() < PACKET_MIN_SIZE) {
                    // The retain balances the release in finally, so the buffer outlives this call
                    // and is merged with the next read.
                    cumulation = ((ByteBuf) msg).retain();
                    return;
                }

                // 判断包标识头和反位的标识头匹配.
                byte head = in.readByte();
                // The second byte must be the bitwise complement of the head byte, e.g. a head of
                // 0x12 needs 0xED next.
                if (head != (byte) ~in.readByte()) {
                    close(ctx, msg);
                    return;
                }

                // 判断包类型是否为CONNECT包
                if ((byte) ((head >> 4) & 0x0F) != PacketType.CONNECT.code()) {
                    close(ctx, msg);
                    return;
                }

                // 载荷长度
                int remainingLength = NettyJmtpPacketCodec.decodeRemainingLength(in);
                // A negative result means the length field itself is still incomplete.
                if (remainingLength < 0) {
                    // 剩余数据不够, 无法取得头数据
                    cumulation = ((ByteBuf) msg).retain();
                    return;
                }
                // A zero length skips this check, so a CONNECT with an empty body goes on to the
                // reader below.
                if (remainingLength > 0 && !in.isReadable(remainingLength)) {
                    // 等待数据接收完
                    cumulation = ((ByteBuf) msg).retain();
                    return;
                }
                // The stream is limited to remainingLength bytes, so the field reads stay inside
                // this packet.
                JmtpDecodingReader dr = new JmtpDecodingReader(new ByteBufInputStream(in, remainingLength));
                String protocolName = dr.readTinyField(CodecUtils.STRING_CODEC);
                short protocolVersion = dr.readUnsignedTiny();

                for (JmtpProtocolDefine protocolDefine : protocolDefines) {
                    if (protocolDefine.name().equals(protocolName)
                            && protocolDefine.version() == protocolVersion) {
                        ctx.channel().attr(AttrKeys.JMTP_PROTOCOL_DEFINE).set(protocolDefine);
                        // Only the first packet is checked; after removal, later reads go straight
                        // to the next handler, and handlerRemoved runs with cumulation already
                        // null.
                        ctx.pipeline().remove(this);

                        //把完整的包转给下一个解码器
                        ReferenceCountUtil.retain(msg);
                        ctx.fireChannelRead(msg);
                        return;
                    }
                }
                // The slice gives this write its own indices over the shared unreleasable buffer,
                // so every rejection sends it from the start.
                ctx.writeAndFlush(UNACCEPTABLE_PROTOCOL_VERSION_CONNECT_ACK_BUFFER.slice());
                ctx.close();
            } finally {
                ReferenceCountUtil.release(msg);
            }
        } else {
            // Anything that is not a ByteBuf passes through unchanged.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Frees partial bytes still held when the handler leaves the pipeline; ReferenceCountUtil
        // ignores a null cumulation.
        ReferenceCountUtil.release(cumulation);
        cumulation = null;
    }

    private void close(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        // skip bytes
        buf.skipBytes(buf.readableBytes());
        ctx.close();
    }
}
