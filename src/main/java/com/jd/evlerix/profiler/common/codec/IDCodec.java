/*
 * Encodes and decodes an ID as three variable-length numbers in a fixed order. readChunk must read
 * them in the same order that writeChunk writes them: instance id, application id, then sequence.
 * Otherwise the fields come out swapped.
 */
package com.jd.evlerix.profiler.common.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodec;

/**
 * Chunk codecs for ID.
 */
public class IDCodec {

    /**
     * Instance id, application id and sequence, each in the variable-length form of
     * BytesEncodingWriter.writeInt32/writeInt64.
     */
    public static final ChunkCodec<ID> VAR = new ChunkCodec<ID>() {
        @Override
        public ID readChunk(BytesDecodeReader reader) throws EvlerixDecodeException {
            int instanceId = reader.readInt32();
            int applicationId = reader.readInt32();
            // The sequence is a long, so it uses the 64-bit form. Reading it with readInt32 would
            // misread every later byte.
            long seq = reader.readInt64();
            return new ID(instanceId, applicationId, seq);
        }

        @Override
        public void writeChunk(ID id, BytesEncodingWriter writer) throws EvlerixEncodeException {
            writer.writeInt32(id.getInstanceId());
            writer.writeInt32(id.getApplicationId());
            writer.writeInt64(id.getSeq());
        }
    };
}
