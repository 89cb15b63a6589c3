/*
 * Codec for tagged long metrics: a list of items, each made of its tag pairs followed by one int64
 * written with writeInt64 and read with readInt64, with the list framing from
 * AbstractTaggedMetricDataCodec.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkDecoder;
import com.jd.evlerix.profiler.common.util.ChunkEncoder;

public class TaggedLongMetricDataCodec extends AbstractTaggedMetricDataCodec<Long,Long>{

    private static final class InstanceHolder {
        /**
         * Holder-based lazy singleton; creating it also builds the base class's per-item encoder
         * and decoder.
         */
        private static final TaggedLongMetricDataCodec INSTANCE = new TaggedLongMetricDataCodec();
    }

    public static TaggedLongMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.TAGGED_LONG;
    }

    @Override
    ChunkEncoder<Long> valueEncoder() {
        return new ChunkEncoder<Long>() {
            @Override
            public void writeChunk(Long chunk, BytesEncodingWriter encodingWriter) throws EvlerixEncodeException {
                // Must stay symmetric with readInt64 below, since the next item's tag pairs start
                // right after this chunk.
                encodingWriter.writeInt64(chunk);
            }
        };
    }

    @Override
    ChunkDecoder<Long> valueDecoder() {
        return new ChunkDecoder<Long>() {
            @Override
            public Long readChunk(BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
                return bytesDecodeReader.readInt64();
            }
        };
    }
}
