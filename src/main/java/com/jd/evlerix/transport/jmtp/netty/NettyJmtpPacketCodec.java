/*
 * Joins JmtpPacketDecoder and JmtpPacketEncoder into one duplex handler for the pipeline. It also
 * holds the remaining-length coding: each byte carries seven value bits, least significant group
 * first, and the high bit marks that another byte follows, allowing at most four bytes.
 */
package com.jd.evlerix.transport.jmtp.netty;

import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;

import evlerix.shade.io.netty.buffer.ByteBuf;
import evlerix.shade.io.netty.channel.CombinedChannelDuplexHandler;

public class NettyJmtpPacketCodec extends CombinedChannelDuplexHandler<JmtpPacketDecoder, JmtpPacketEncoder> {

    /**
     * 最小的 packet 长度
     */
    public static final int PACKET_MIN_SIZE = 3;

    /**
     * 最大的 packet 大小，包括 payloads, 256MB - 1 (268435455)
     */
    public static final int PACKET_MAX_SIZE = 0xFFFFFFF;

    public NettyJmtpPacketCodec() {
        super(new JmtpPacketDecoder(), new JmtpPacketEncoder());
    }

    /**
     * Example: bytes 0xC1 0x02 give 0x41*1 + 0x02*128 = 65 + 256 = 321. If a fourth byte still has
     * its high bit set, it throws. If input runs out mid-value, it rewinds to the caller's marked
     * reader index and returns -1.
     */
    public static int decodeRemainingLength(ByteBuf in) throws JmtpDecodeException{
        int multiplier = 1;
        int remainingLength = 0;
        byte encodedByte;

        do{
            encodedByte = in.readByte();
            remainingLength += (encodedByte & 127) * multiplier;
            if ((encodedByte & 128) == 0) {
                break;
            }
            if (multiplier == 128 * 128 * 128) {
                throw new JmtpDecodeException("Malformed Remaining Length");
            }
            multiplier *= 128;
            // not enough bytes yet: rewind to the marked reader index
            if (!in.isReadable())
            {
                in.resetReaderIndex();
                return -1;
            }
        }while (true);

        return remainingLength;
    }

    /**
     * Example: 321 gives floorMod 65 and floorDiv 2, so 0xC1 is written, then 0x02. Zero writes a
     * single 0x00. The 0xFFFFFFF cap is the largest value that fits in four bytes.
     */
    public static void encodeRemainingLength(int length, ByteBuf out) throws JmtpEncodeException {
        if (length > 0xFFFFFFF) {
            throw new JmtpEncodeException("remaining length overflow.");
        }
        int x = length;
        do {
            byte encodedByte = (byte) CodecUtils.floorMod(x, 128);
            x = CodecUtils.floorDiv(x, 128);
            // if there are more data to encode, set the top bit of this byte
            if (x > 0) {
                out.writeByte(encodedByte | 128);
            } else {
                out.writeByte(encodedByte);
            }
        } while (x > 0);
    }
}
