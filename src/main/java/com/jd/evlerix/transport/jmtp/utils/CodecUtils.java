/*
 * Static helpers shared by the JMTP reader and writer: floor division used by the variable-length
 * integer encoder, hex dumps of byte arrays for logs, a UTF-8 string field codec, and single-bit
 * flags packed into one byte.
 */
package com.jd.evlerix.transport.jmtp.utils;

import com.jd.evlerix.transport.jmtp.exception.JmtpDecodeException;
import com.jd.evlerix.transport.jmtp.exception.JmtpEncodeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class CodecUtils {

    public static int floorMod(int x, int y) {
        return x - floorDiv(x, y) * y;
    }

    /**
     * Java division truncates toward zero, so when the signs differ and there is a remainder the
     * quotient steps down by one. Example: floorDiv(-7, 2) first gives -3 and then -4, and
     * floorMod(-7, 2) is -7 + 8 = 1. For x >= 0 and y > 0 both results match / and %.
     */
    public static int floorDiv(int x, int y) {
        int r = x / y;
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    private static final char[] HEX_CHARS = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    public static String readableHexString(byte[] data) {
        if (data == null) return "null";

        // An array longer than 32 bytes shows its full length but only its first 32 bytes as hex,
        // followed by "...".
        if (data.length > 32)
            return "(len:" + data.length + ")" + bytesToHexString(data, 32) + "...";

        return "(len:" + data.length + ")" + bytesToHexString(data);
    }

    public static String bytesToHexString(byte[] data) {
        return bytesToHexString(data, data.length);
    }

    public static String bytesToHexString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each byte becomes two uppercase hex digits, high nibble first. The mask drops sign
            // bits, so byte -1 gives "FF". length must not exceed data.length.
            sb.append(HEX_CHARS[data[i] >> 4 & 0x0F]);
            sb.append(HEX_CHARS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hexStrToBytes(String hexStr) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayInputStream s = new ByteArrayInputStream(hexStr.getBytes());
        // Spaces between pairs are skipped, and every other character pairs with the next one as
        // high and low nibble, so "0A 1F" gives {0x0A, 0x1F}. A lone last character is left
        // unread.
        while (s.available() > 1) {
            char c1 = (char) s.read();
            if (c1 == ' ') continue;
            o.write((byte) ((Character.digit(c1, 16) << 4)
                    + Character.digit(s.read(), 16)));
        }
        return o.toByteArray();
    }

    public static final FieldCodec<String> STRING_CODEC = new FieldCodec<String>() {
        @Override
        public byte[] encode(String obj) throws JmtpEncodeException {
            // Null and empty both encode to null. The writer emits that as length 0 and the reader
            // returns null for it, so an empty string reads back as null.
            if (obj == null || obj.isEmpty()) return null;
            return obj.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }

        @Override
        public String decode(byte[] bytes) throws JmtpDecodeException {
            if (bytes == null || bytes.length == 0) return "";

            try {
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                throw new JmtpDecodeException(e);
            }
        }
    };

    public static BooleanFlag booleanFlag(byte flag) {
        return new BooleanFlag(flag);
    }

    public static class BooleanFlag {
        private final byte flag;

        private BooleanFlag(byte flag) {
            this.flag = flag;
        }

        /**
         * With flag 0x04, get(true) yields 0x04 and check(0x05) is true. Distinct single-bit flags
         * can be ORed into one byte, and each flag checks only its own bit.
         */
        public boolean check(byte flagBits) {
            return ((flagBits & flag) != 0);
        }

        public byte get(boolean available) {
            return available ? flag : (byte) 0;
        }
    }
}
