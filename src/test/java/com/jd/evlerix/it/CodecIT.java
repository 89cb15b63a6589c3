/*
 * Exercises the older Codec framing. main is run with no arguments, and a message is encoded and
 * decoded back to the same version, data type and data. A frame with its second byte zeroed, or
 * with one byte after it, must decode to null.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.profiler.common.protocol.Codec;
import com.jd.evlerix.profiler.common.protocol.TransportMsg;
import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The older framing of common.protocol.Codec, its main and its encode/decode round trip.
 */
public class CodecIT {

    @Test
    public void mainRunsAndAFrameDecodesBackToItsMessage() {
        Codec.main(new String[0]);

        TransportMsg msg = new TransportMsg();
        msg.setVersion((byte) 1);
        msg.setDataType((byte) 2);
        msg.setData(new byte[]{5, 6, 7});
        byte[] frame = Codec.messageEncode(msg);
        // Three data bytes plus eight framing bytes, 11 in all.
        assertEquals(2 + 4 + 2 + 3, frame.length);

        TransportMsg decoded = Codec.messageDecode(ByteBuffer.wrap(frame));
        assertEquals(1, decoded.getVersion());
        assertEquals(2, decoded.getDataType());
        assertArrayEquals(new byte[]{5, 6, 7}, decoded.getData());
    }

    @Test
    public void aWrongMagicOrTrailingBytesDecodeToNull() {
        TransportMsg msg = new TransportMsg();
        msg.setData(new byte[]{1});
        byte[] frame = Codec.messageEncode(msg);

        byte[] badMagic = frame.clone();
        // Only the second byte changes; the data and the length are left intact.
        badMagic[1] = 0;
        assertNull(Codec.messageDecode(ByteBuffer.wrap(badMagic)));

        ByteBuffer trailing = ByteBuffer.allocate(frame.length + 1);
        // flip sets the limit to frame.length + 1, so the extra byte is part of what the decoder
        // sees.
        trailing.put(frame).put((byte) 9).flip();
        assertNull(Codec.messageDecode(trailing));
    }
}
