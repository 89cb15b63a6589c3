/*
 * Decodes JMTP primitives from an input stream in the exact order the matching JmtpEncodingWriter
 * wrote them. These are unsigned bytes, big-endian 32-bit ints, 7-bit variable-length integers,
 * and fields prefixed by one of those lengths. Bounds checks go through readable, which relies on
 * the stream's available() count, and short or malformed input becomes JmtpDecodeException. The
 * reader keeps no position of its own, so each call consumes bytes from the shared stream.
 */
package com.jd.evlerix.transport.jmtp.utils;

import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JmtpDecodingReader {
    /**
     * Multiplier of the last allowed byte. 128 caps the short at two bytes (14 bits), and 2097152
     * = 128^3 caps the int at four bytes (28 bits).
     */
    private static final int VAR_UNSIGNED_SHORT_MAX_MULTIPLIER = 128;       // [0,16383]
    private static final int VAR_UNSIGNED_INT_MAX_MULTIPLIER = 2097152;     // [0,268435455]
    private final InputStream is;

    public JmtpDecodingReader(InputStream is) {
        this.is = is;
    }

    public short readUnsignedTiny() throws JmtpDecodeException {
        if (!readable(1)) {
            throw new JmtpDecodeException("read unsigned-tiny fault. readable data too short. at least 1 byte.");
        }
        return (short) (readByte() & 0xFF);
    }

    public short readVarUnsignedShort() throws JmtpDecodeException {
        if (!readable(1)) {
            throw new JmtpDecodeException("read var-unsigned-short fault. readable data too short. at least 1 byte.");
        }

        // The low seven bits of each byte are added at weight 128^n, and a set high bit means
        // another byte follows. Example: bytes AC 02 give 44 + 2*128 = 300.
        int multiplier = 1;
        short value = 0;
        byte encodedByte;
        do {
            encodedByte = readByte();
            value += (encodedByte & 0x7F) * multiplier;
            if ((encodedByte & 0x80) == 0) {
                return value;
            } else if (multiplier == VAR_UNSIGNED_SHORT_MAX_MULTIPLIER) {
                throw new JmtpDecodeException("Malformed var-unsigned-short length");
            }

            if (!readable(1)) {
                throw new JmtpDecodeException("read var-unsigned-short fault. readable data too short.");
            }

            multiplier *= 128;
        } while (true);
    }

    public int readVarUnsignedInt() throws JmtpDecodeException {
        if (!readable(1)) {
            throw new JmtpDecodeException("read var-unsigned-int fault. readable data too short. at least 1 byte.");
        }

        // Same scheme as readVarUnsignedShort, but it allows up to four bytes.
        int multiplier = 1;
        int value = 0;
        byte encodedByte;
        do {
            encodedByte = readByte();
            value += (encodedByte & 0x7F) * multiplier;
            if ((encodedByte & 0x80) == 0) {
                return value;
            } else if (multiplier == VAR_UNSIGNED_INT_MAX_MULTIPLIER) {
                throw new JmtpDecodeException("Malformed var-unsigned-int length");
            }

            if (!readable(1)) {
                throw new JmtpDecodeException("read var-unsigned-int fault. readable data too short.");
            }

            multiplier *= 128;
        } while (true);
    }

    public <T> T readTinyField(FieldCodec<T> codec) throws JmtpDecodeException {
        byte[] bytes = readTinyField();
        if (bytes == null) return null;
        return codec.decode(bytes);
    }

    public byte[] readTinyField() throws JmtpDecodeException {
        short length = readUnsignedTiny();            // [0,255]
        // A zero length yields null without calling the codec, so the typed overloads also return
        // null for empty fields.
        if (length <= 0) return null;
        return readBytes(length);
    }

    public <T> T readVShortField(FieldCodec<T> codec) throws JmtpDecodeException {
        byte[] bytes = readVShortField();
        if (bytes == null) return null;
        return codec.decode(bytes);
    }

    public byte[] readVShortField() throws JmtpDecodeException {
        short length = readVarUnsignedShort();
        if (length <= 0) return null;
        return readBytes(length);
    }

    public <T> T readVIntField(FieldCodec<T> codec) throws JmtpDecodeException {
        byte[] bytes = readVIntField();
        if (bytes == null) return null;
        return codec.decode(bytes);
    }

    public byte[] readVIntField() throws JmtpDecodeException {
        int length = readVarUnsignedInt();
        if (length <= 0) return null;
        // Checking the remaining count first makes an oversized length fail before a buffer of
        // that size is allocated.
        if (!readable(length)) {
            throw new JmtpDecodeException("read var-int field fault. readable data too short. at least " + length + " bytes.");
        }
        return readBytes(length);
    }

    public int readInt32() throws JmtpDecodeException {
        if (!readable(4)) {
            throw new JmtpDecodeException("read int32 fault. readable data too short. at least 4 bytes.");
        }

        byte[] bytes = readBytes(4);
        // Big-endian, so bytes 00 00 01 2C yield 300.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public <T> Map<String, T> readTinyMap(FieldCodec<T> valueCodec) throws JmtpDecodeException {
        short size = readUnsignedTiny();
        // Size 0 gives the shared immutable empty map, so callers must not modify the result in
        // that case.
        if (size == 0) return Collections.emptyMap();

        Map<String, T> result = new HashMap<>(size);
        for (short i = 0; i < size; i++) {
            // A key whose field has length 0 comes back as null, and a repeated key keeps its last
            // value.
            String key = readVShortField(CodecUtils.STRING_CODEC);
            T value = readVShortField(valueCodec);
            result.put(key, value);
        }

        return result;
    }

    public byte readByte() throws JmtpDecodeException {
        try {
            // There is no bound check here; the typed readers call readable before they rely on
            // this method.
            return (byte) is.read();
        } catch (IOException e) {
            throw new JmtpDecodeException(e);
        }
    }

    public byte[] readAllBytes() throws JmtpDecodeException {
        try {
            // Reads as many bytes as available() reports at this moment.
            return readBytes(is.available());
        } catch (IOException e) {
            throw new JmtpDecodeException(e);
        }
    }

    /**
     * Size 0 returns an empty array without reading. Otherwise reads repeat until the buffer is full.
     */
    public byte[] readBytes(int size) throws JmtpDecodeException {
        try {
            byte[] bytes = new byte[size];
            int offset = 0;
            while (offset < size) {
                // A return of -1 means the stream ended before size bytes arrived.
                int n = is.read(bytes, offset, size - offset);
                if (n < 0) {
                    throw new JmtpDecodeException("read bytes fault. readable data too short. at least " + size + " bytes.");
                }
                offset += n;
            }
            return bytes;
        } catch (IOException e) {
            throw new JmtpDecodeException(e);
        }
    }

    public boolean readable(int limit) throws JmtpDecodeException {
        try {
            return is.available() >= limit;
        } catch (IOException e) {
            throw new JmtpDecodeException(e);
        }
    }


}
