package com.jd.evlerix.profiler.common.util;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what BytesEncodingWriter wrote, in the same order. Running out of input throws
 * EvlerixDecodeException.
 */
public class BytesDecodeReader {

    private final InputStream is;

    public BytesDecodeReader(byte[] bytes) {
        this(new ByteArrayInputStream(bytes));
    }

    public BytesDecodeReader(InputStream is) {
        this.is = is;
    }

    /**
     * True while bytes remain, as far as the stream's available() tells.
     */
    public boolean readable() throws EvlerixDecodeException {
        try {
            return is.available() > 0;
        } catch (IOException e) {
            throw new EvlerixDecodeException(e);
        }
    }

    public byte readByte() throws EvlerixDecodeException {
        int b;
        try {
            b = is.read();
        } catch (IOException e) {
            throw new EvlerixDecodeException(e);
        }
        if (b < 0) {
            throw new EvlerixDecodeException("read fault. end of data reached.");
        }
        return (byte) b;
    }

    public short readInt16() throws EvlerixDecodeException {
        int value = readInt32();
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new EvlerixDecodeException("read int16 fault. value out of range. value=" + value);
        }
        return (short) value;
    }

    public int readInt32() throws EvlerixDecodeException {
        long raw = readUnsignedVar(5);
        if (raw > 0xFFFFFFFFL) {
            throw new EvlerixDecodeException("read int32 fault. malformed variable-length int.");
        }
        int n = (int) raw;
        return (n >>> 1) ^ -(n & 1);
    }

    public long readInt64() throws EvlerixDecodeException {
        long raw = readUnsignedVar(10);
        return (raw >>> 1) ^ -(raw & 1);
    }

    public float readFloat() throws EvlerixDecodeException {
        return Float.intBitsToFloat(ByteUtils.bytesToInt(readBytes(4)));
    }

    public double readDouble() throws EvlerixDecodeException {
        byte[] bytes = readBytes(8);
        long bits = 0;
        for (byte b : bytes) {
            bits = bits << 8 | (b & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }

    public byte[] readBytes(int size) throws EvlerixDecodeException {
        if (size < 0) {
            throw new EvlerixDecodeException("read bytes fault. negative size. size=" + size);
        }
        byte[] bytes = new byte[size];
        int offset = 0;
        try {
            while (offset < size) {
                int n = is.read(bytes, offset, size - offset);
                if (n < 0) {
                    throw new EvlerixDecodeException("read bytes fault. data too short. need " + size + " bytes, got " + offset);
                }
                offset += n;
            }
        } catch (IOException e) {
            throw new EvlerixDecodeException(e);
        }
        return bytes;
    }

    /**
     * Length-prefixed bytes; an empty field reads as null.
     */
    public byte[] readField() throws EvlerixDecodeException {
        int length = readInt32();
        if (length == 0) {
            return null;
        }
        return readBytes(length);
    }

    public <T> T readChunk(ChunkDecoder<T> decoder) throws EvlerixDecodeException {
        return decoder.readChunk(this);
    }

    public List<Pair<String, String>> readPairs(ChunkDecoder<String> decoder) throws EvlerixDecodeException {
        int count = readCount();
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < count; i++) {
            String key = decoder.readChunk(this);
            String value = decoder.readChunk(this);
            pairs.add(new Pair<String, String>(key, value));
        }
        return pairs;
    }

    public <T> List<T> readList(ChunkDecoder<T> decoder) throws EvlerixDecodeException {
        int count = readCount();
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < count; i++) {
            list.add(decoder.readChunk(this));
        }
        return list;
    }

    /**
     * Keys and values are both read with the one decoder.
     */
    public <T> Map<T, T> readMap(ChunkDecoder<T> decoder) throws EvlerixDecodeException {
        int count = readCount();
        Map<T, T> map = new HashMap<T, T>();
        for (int i = 0; i < count; i++) {
            T key = decoder.readChunk(this);
            T value = decoder.readChunk(this);
            map.put(key, value);
        }
        return map;
    }

    private int readCount() throws EvlerixDecodeException {
        int count = readInt32();
        if (count < 0) {
            throw new EvlerixDecodeException("read count fault. negative count. count=" + count);
        }
        return count;
    }

    /**
     * 7-bit groups, low group first, at most maxBytes bytes.
     */
    private long readUnsignedVar(int maxBytes) throws EvlerixDecodeException {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new EvlerixDecodeException("read fault. malformed variable-length integer.");
    }
}
