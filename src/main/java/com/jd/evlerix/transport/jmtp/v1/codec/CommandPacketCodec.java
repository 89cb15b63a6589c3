/*
 * Encodes and decodes a command body in a fixed order: packet id, command name as a string field,
 * then the remaining bytes as payload. The header carries no flags.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;
import com.jd.evlerix.transport.jmtp.utils.JmtpEncodingWriter;
import com.jd.evlerix.transport.jmtp.v1.packet.Command;

import java.io.InputStream;

public class CommandPacketCodec implements JmtpPacketCodec<Command> {
    public final static CommandPacketCodec INSTANCE = new CommandPacketCodec();

    @Override
    public byte[] encodeBody(Command packet) throws JmtpEncodeException {
        JmtpEncodingWriter out = new JmtpEncodingWriter();

        out.writeTinyField(packet.getPacketId());
        out.writeVShortField(packet.getCommand(), CodecUtils.STRING_CODEC);
        // The payload is written without a length, so it must come after every other field.
        out.writeAllBytes(packet.getPayload());

        return out.toByteArray();
    }

    @Override
    public Command decode(byte flagBits, InputStream is) throws JmtpDecodeException {
        JmtpDecodingReader in = new JmtpDecodingReader(is);
        Command command = new Command();
        command.setPacketId(in.readTinyField());
        command.setCommand(in.readVShortField(CodecUtils.STRING_CODEC));
        // The payload is read to the end of the stream, so it must stay the last read and match
        // the write order above.
        command.setPayload(in.readAllBytes());
        return command;
    }

    @Override
    public byte getFixedHeader(Command packet) {
        // No flag bits are set, as the inherited checkFlag for commands accepts only zero.
        return packet.define().type().buildHeader();
    }

}
