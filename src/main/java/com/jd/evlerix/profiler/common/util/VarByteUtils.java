package com.jd.evlerix.profiler.common.util;

import java.util.Arrays;

/**
 * Signed variable-length integers: the value is zig-zag mapped (0, -1, 1, -2 ... to 0, 1, 2, 3
 * ...) and written as unsigned 7-bit groups, low group first, high bit set while more follow.
 * A short and an int share the int form; an int and a long of the same value give the same bytes.
 * BytesEncodingWriter.writeInt32/64 write and BytesDecodeReader.readInt16/32/64 read this form.
 */
public class VarByteUtils {

    public static byte[] toBytes(short value) {
        return toBytes((int) value);
    }

    /**
     * At most 5 bytes. For example 0 gives 00, -1 gives 01, 1 gives 02, 64 gives 80 01.
     */
    public static byte[] toBytes(int value) {
        return unsignedToBytes(((value << 1) ^ (value >> 31)) & 0xFFFFFFFFL);
    }

    /**
     * At most 10 bytes.
     */
    public static byte[] toBytes(long value) {
        return unsignedToBytes((value << 1) ^ (value >> 63));
    }

    private static byte[] unsignedToBytes(long value) {
        byte[] buf = new byte[10];
        int i = 0;
        while ((value & ~0x7FL) != 0) {
            buf[i++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf[i++] = (byte) value;
        return Arrays.copyOf(buf, i);
    }
}
