/*
 * Frames a TransportMsg as bytes and parses such a frame back. The layout is two magic bytes, then
 * a four-byte big-endian length (ByteBuffer's default order), then the version, data type and
 * data. The length counts those last three parts only.
 */
package com.jd.evlerix.profiler.common.protocol;

import java.nio.ByteBuffer;

public class Codec {

    public static final byte EVLERIX_PROTOCOL_V1 = 1;

    private static final byte[] MAGIC_CODE = {(byte) 0xac, (byte) 0xdb};

    public static byte[] messageEncode(TransportMsg msg) {
        // length covers version byte, data type byte and data
        int length = 2 + msg.getData().length;
        // Example: 1000 data bytes give length 1002 and a 1008-byte buffer made of 2 magic bytes,
        // 4 length bytes and 1002.
        ByteBuffer buf = ByteBuffer.allocate(2 + 4 + length);
        buf.put(MAGIC_CODE);
        buf.putInt(length);
        buf.put(msg.getVersion());
        buf.put(msg.getDataType());
        buf.put(msg.getData());

        return buf.array();
    }


    /**
     * Expects the buffer positioned at the start of a frame. It returns null on wrong magic bytes
     * or when the length field differs from the bytes left, so the buffer must hold exactly one
     * frame with nothing after it.
     */
    public static TransportMsg messageDecode(ByteBuffer buffer) {
        if (buffer.get() != MAGIC_CODE[0] || buffer.get() != MAGIC_CODE[1]) {
            return null;
        }
        int length = buffer.getInt();
        int remaining = buffer.remaining();
        if (length != remaining) {
            return null;
        }
        TransportMsg msg = new TransportMsg();
        byte version = buffer.get();
        byte dataType = buffer.get();
        msg.setVersion(version);
        msg.setDataType(dataType);
        // The data size is the length minus the version byte and the type byte.
        byte[] data = new byte[length - 2];
        buffer.get(data, 0, length - 2);
        msg.setData(data);
        return msg;
    }

    public static void main(String[] args) {
        TransportMsg msg = new TransportMsg();
        msg.setDataType(EVLERIX_PROTOCOL_V1);
        msg.setVersion(EVLERIX_PROTOCOL_V1);
        byte[] data = new byte[1000];
        for (int i = 0; i < 1000; i++) {
            data[i] = 11;
        }
        msg.setData(data);
        byte[] bytes = messageEncode(msg);
        ByteBuffer buffer = ByteBuffer.allocate(2000);
        buffer.put(bytes);
        // flip limits the 2000-byte buffer to the 1008 written bytes, so the remaining count after
        // the header matches the length of 1002.
        buffer.flip();
        messageDecode(buffer);
    }

}
