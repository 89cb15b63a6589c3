/*
 * Turns a command acknowledgement body into bytes and back. The body holds the packet id, a result
 * code, a message only when the code is nonzero, and then the remaining bytes as payload. Decode
 * reads in exactly the encode order, so the two methods must change together.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;
import com.jd.evlerix.transport.jmtp.utils.JmtpEncodingWriter;
import com.jd.evlerix.transport.jmtp.v1.packet.CommandAck;

import java.io.InputStream;

public class CommandAckPacketCodec implements JmtpPacketCodec<CommandAck> {
    public final static CommandAckPacketCodec INSTANCE = new CommandAckPacketCodec();

    @Override
    public byte[] encodeBody(CommandAck packet) throws JmtpEncodeException {
        JmtpEncodingWriter out = new JmtpEncodingWriter();

        out.writeTinyField(packet.getPacketId());
        out.writeVarUnsignedInt(packet.getCode());

        // A zero code writes no message bytes at all, and decode skips the message on the same
        // test.
        if (packet.getCode() != 0) {
            out.writeVShortField(packet.getMessage(), CodecUtils.STRING_CODEC);
        }
        // The payload has no length of its own and takes the rest of the body, so it must stay the
        // last field.
        out.writeAllBytes(packet.getPayload());
        return out.toByteArray();
    }

    @Override
    public CommandAck decode(byte flagBits, InputStream is) throws JmtpDecodeException {
        JmtpDecodingReader in = new JmtpDecodingReader(is);
        CommandAck commandAck = new CommandAck();
        commandAck.setPacketId(in.readTinyField());
        commandAck.setCode(in.readVarUnsignedInt());
        if (commandAck.getCode() != 0) {
            commandAck.setMessage(in.readVShortField(CodecUtils.STRING_CODEC));
        }
        // Everything left in the stream becomes the payload; any new field has to be read before
        // this line.
        commandAck.setPayload(in.readAllBytes());
        return commandAck;
    }

    @Override
    public byte getFixedHeader(CommandAck packet) {
        // The header carries no flag bits, which the inherited checkFlag requires, and decode
        // ignores flagBits.
        return packet.define().type().buildHeader();
    }

}
