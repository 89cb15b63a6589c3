package com.jd.evlerix.profiler.common.util;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;

import java.nio.charset.StandardCharsets;

/**
 * Shared chunk codecs.
 */
public class ChunkCodecs {

    /**
     * UTF-8 bytes as a length-prefixed field, so strings can be read back to back. Null and ""
     * both write an empty field, which reads back as "".
     */
    public static final ChunkCodec<String> STRING_CODEC = new ChunkCodec<String>() {
        @Override
        public String readChunk(BytesDecodeReader reader) throws EvlerixDecodeException {
            byte[] bytes = reader.readField();
            return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public void writeChunk(String chunk, BytesEncodingWriter writer) throws EvlerixEncodeException {
            writer.writeField(chunk == null ? null : chunk.getBytes(StandardCharsets.UTF_8));
        }
    };

    /**
     * Unboxes, so a null chunk throws NullPointerException.
     */
    public static final ChunkCodec<Integer> INT32 = new ChunkCodec<Integer>() {
        @Override
        public Integer readChunk(BytesDecodeReader reader) throws EvlerixDecodeException {
            return reader.readInt32();
        }

        @Override
        public void writeChunk(Integer chunk, BytesEncodingWriter writer) throws EvlerixEncodeException {
            writer.writeInt32(chunk);
        }
    };

    /**
     * Writes intValue() in the INT32 form, so it is read back with INT32 as an Integer.
     */
    public static final ChunkEncoder<Number> INT32_FOR_NUMBER = new ChunkEncoder<Number>() {
        @Override
        public void writeChunk(Number chunk, BytesEncodingWriter writer) throws EvlerixEncodeException {
            writer.writeInt32(chunk.intValue());
        }
    };
}
