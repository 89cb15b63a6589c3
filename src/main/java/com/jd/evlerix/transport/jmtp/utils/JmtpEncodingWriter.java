/*
 * Builds a JMTP message in an in-memory buffer, mirroring JmtpDecodingReader. Each write appends
 * in call order, and toByteArray returns what has been written so far. Numbers and field lengths
 * are range-checked before their bytes are appended, so an out-of-range value throws
 * JmtpEncodeException first.
 */
package com.jd.evlerix.transport.jmtp.utils;

import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class JmtpEncodingWriter {
    /**
     * The largest values that the two-byte and four-byte 7-bit encodings and a single byte can
     * carry, matching the reader's limits.
     */
    private static final int VAR_UNSIGNED_SHORT_MAX = 16383;
    private static final int VAR_UNSIGNED_INT_MAX = 268435455;
    private static final int UNSIGNED_TINY_MAX = 255;
    private final ByteArrayOutputStream os;

    public JmtpEncodingWriter() {
        this.os = new ByteArrayOutputStream();
    }

    public JmtpEncodingWriter(int size) {
        this.os = new ByteArrayOutputStream(size);
    }

    /**
     * Returns a copy of the bytes written so far, and the writer can keep appending afterwards.
     */
    public byte[] toByteArray() {
        return os.toByteArray();
    }

    public void writeUnsignedTiny(int value) throws JmtpEncodeException {
        if (value < 0) {
            throw new JmtpEncodeException("unsigned-tiny not support negative number. value=" + value);
        } else if (value > UNSIGNED_TINY_MAX) {
            throw new JmtpEncodeException("unsigned-tiny overflow. value=" + value + " max=" + UNSIGNED_TINY_MAX);
        }
        os.write((byte) (value & 0xFF));
    }

    public void writeVarUnsignedShort(int value) throws JmtpEncodeException {
        if (value < 0) {
            throw new JmtpEncodeException("var-unsigned-short not support negative number. value=" + value);
        } else if (value > VAR_UNSIGNED_SHORT_MAX) {
            throw new JmtpEncodeException("var-unsigned-short overflow. value=" + value + " max=" + VAR_UNSIGNED_SHORT_MAX);
        }

        // Emits 7 bits per byte, least significant group first, and sets 0x80 on every byte except
        // the last. Example: 300 gives 44|0x80 = 0xAC and then 2, so the output is AC 02; 0 gives
        // a single 0x00.
        int x = value;
        do {
            byte encodedByte = (byte) CodecUtils.floorMod(x, 128);
            x = CodecUtils.floorDiv(x, 128);
            if (x > 0) {
                os.write((byte) (encodedByte | 0x80));
            } else {
                os.write(encodedByte);
            }
        } while (x > 0);
    }

    public void writeVarUnsignedInt(int value) throws JmtpEncodeException {
        if (value < 0) {
            throw new JmtpEncodeException("var-unsigned-int not support negative number. value=" + value);
        } else if (value > VAR_UNSIGNED_INT_MAX) {
            throw new JmtpEncodeException("var-unsigned-int overflow. value=" + value + " max=" + VAR_UNSIGNED_INT_MAX);
        }

        // Same loop as writeVarUnsignedShort, using up to four bytes for the larger range.
        int x = value;
        do {
            byte encodedByte = (byte) CodecUtils.floorMod(x, 128);
            x = CodecUtils.floorDiv(x, 128);
            if (x > 0) {
                os.write((byte) (encodedByte | 0x80));
            } else {
                os.write(encodedByte);
            }
        } while (x > 0);
    }

    public <T> void writeTinyField(T value, FieldCodec<T> codec) throws JmtpEncodeException {
        // The codec may return null, as STRING_CODEC does for empty strings; that is written as
        // length 0.
        writeTinyField(codec.encode(value));
    }

    public void writeTinyField(byte[] bytes) throws JmtpEncodeException {
        if (bytes == null || bytes.length == 0) {
            // Null and empty write only a zero length, which the reader turns back into null.
            writeUnsignedTiny(0);
        } else {
            // The length is checked against 255 before the payload, so a longer array throws with
            // nothing written.
            writeUnsignedTiny(bytes.length);// [0,255]
            writeAllBytes(bytes);
        }
    }

    public <T> void writeVShortField(T value, FieldCodec<T> codec) throws JmtpEncodeException {
        writeVShortField(codec.encode(value));
    }

    public void writeVShortField(byte[] bytes) throws JmtpEncodeException {
        if (bytes == null || bytes.length == 0) {
            writeVarUnsignedShort(0);
        } else {
            writeVarUnsignedShort(bytes.length);// [0,16383]
            writeAllBytes(bytes);
        }
    }

    public <T> void writeVIntField(T value, FieldCodec<T> codec) throws JmtpEncodeException {
        writeVIntField(codec.encode(value));
    }

    public void writeVIntField(byte[] bytes) throws JmtpEncodeException {
        if (bytes == null || bytes.length == 0) {
            writeVarUnsignedInt(0);
        } else {
            writeVarUnsignedInt(bytes.length);// [0,268435455]
            writeAllBytes(bytes);
        }
    }

    public void writeInt32(int value) throws JmtpEncodeException {
        // Big-endian, the order readInt32 expects: 300 gives 00 00 01 2C.
        byte[] bytes = new byte[]{(byte) (value >>> 24 & 0xFF), (byte) (value >>> 16 & 0xFF), (byte) (value >>> 8 & 0xFF), (byte) (value & 0xFF)};
        writeAllBytes(bytes);
    }

    public <T> void writeTinyMap(Map<String, T> map, FieldCodec<T> valueCodec) throws JmtpEncodeException {
        if (map == null || map.isEmpty()) {
            writeUnsignedTiny(0);
        } else {
            // A size above 255 throws before any entry is written. Entries follow in the map's
            // iteration order, each written as a key and then a value in var-short fields.
            writeUnsignedTiny(map.size());                              // [0,255]
            for (Map.Entry<String, T> entry : map.entrySet()) {
                writeVShortField(entry.getKey(), CodecUtils.STRING_CODEC);     // [0,16383]
                writeVShortField(entry.getValue(), valueCodec);         // [0,16383]
            }
        }
    }

    public void writeAllBytes(byte[] bytes) throws JmtpEncodeException {
        // Null or empty input appends nothing. The catch exists because OutputStream.write(byte[])
        // declares IOException.
        if (bytes == null || bytes.length == 0) return;

        try {
            os.write(bytes);
        } catch (IOException e) {
            throw new JmtpEncodeException(e);
        }
    }

}
