/*
 * Encodes and decodes a connect body with no optional parts, in a fixed order. The order is
 * protocol name, protocol version, heartbeat seconds, serialize type, application id, instance id
 * and finally the tag map. Decode reads fields in the same order and ignores flagBits, and the
 * header carries no flags.
 */
package com.jd.evlerix.transport.jmtp.v1.codec;

import com.jd.evlerix.transport.jmtp.JmtpPacketCodec;
import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.transport.jmtp.utils.JmtpDecodingReader;
import com.jd.evlerix.transport.jmtp.utils.JmtpEncodingWriter;
import com.jd.evlerix.transport.jmtp.v1.packet.Connect;

import java.io.InputStream;

public class ConnectPacketCodec implements JmtpPacketCodec<Connect> {
    public final static ConnectPacketCodec INSTANCE = new ConnectPacketCodec();

    @Override
    public byte[] encodeBody(Connect packet) throws JmtpEncodeException {
        JmtpEncodingWriter os = new JmtpEncodingWriter();

        // Each write here has a matching read in decode at the same position, so reordering or
        // retyping one side alone corrupts every later field.
        os.writeTinyField(packet.getProtocolName(), CodecUtils.STRING_CODEC);
        os.writeUnsignedTiny(packet.getProtocolVersion());
        os.writeVarUnsignedShort(packet.getHeartbeatSeconds());
        os.writeVarUnsignedShort(packet.getSerializeType());
        os.writeInt32(packet.getApplicationId());
        os.writeInt32(packet.getInstanceId());

        os.writeTinyMap(packet.getTags(), CodecUtils.STRING_CODEC);

        return os.toByteArray();
    }

    @Override
    public Connect decode(byte flagBits, InputStream is) throws JmtpDecodeException {
        JmtpDecodingReader in = new JmtpDecodingReader(is);
        Connect connect = new Connect();
        // The read order must mirror encodeBody exactly, since nothing in the body marks where one
        // field ends and the next begins apart from the field encodings themselves.
        connect.setProtocolName(in.readTinyField(CodecUtils.STRING_CODEC));
        connect.setProtocolVersion(in.readUnsignedTiny());
        connect.setHeartbeatSeconds(in.readVarUnsignedShort());
        connect.setSerializeType(in.readVarUnsignedShort());
        connect.setApplicationId(in.readInt32());
        connect.setInstanceId(in.readInt32());
        connect.setTags(in.readTinyMap(CodecUtils.STRING_CODEC));
        return connect;
    }

    @Override
    public byte getFixedHeader(Connect packet) {
        // No flag bits are set, which the inherited checkFlag for Connect requires.
        return packet.define().type().buildHeader();
    }
}
