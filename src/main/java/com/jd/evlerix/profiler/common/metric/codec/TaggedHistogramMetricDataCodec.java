/*
 * Codec for tagged histograms: each tagged value is a map with Integer keys and numeric values,
 * written in the same map layout HistogramMetricDataCodec uses, inside the tagged list framing of
 * AbstractTaggedMetricDataCodec.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodecs;
import com.jd.evlerix.profiler.common.util.ChunkDecoder;
import com.jd.evlerix.profiler.common.util.ChunkEncoder;

import java.util.Map;

public class TaggedHistogramMetricDataCodec extends AbstractTaggedMetricDataCodec<Map<Integer, ? extends Number>,Map<Integer,Integer>>{

    private static final class InstanceHolder {
        /**
         * Building the instance runs the base constructor, which calls valueEncoder and
         * valueDecoder below.
         */
        private static final TaggedHistogramMetricDataCodec INSTANCE = new TaggedHistogramMetricDataCodec();
    }

    public static TaggedHistogramMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.TAGGED_HISTOGRAM;
    }

    @Override
    ChunkEncoder<Map<Integer, ? extends Number>> valueEncoder() {
        return new ChunkEncoder<Map<Integer, ? extends Number>>() {
            @Override
            public void writeChunk(Map<Integer, ? extends Number> chunk, BytesEncodingWriter encodingWriter) throws EvlerixEncodeException {
                // Keys use INT32 and values go through INT32_FOR_NUMBER, so callers may pass any
                // Number subtype as a value.
                encodingWriter.writeMap(chunk, ChunkCodecs.INT32, ChunkCodecs.INT32_FOR_NUMBER);
            }
        };
    }

    @Override
    ChunkDecoder<Map<Integer, Integer>> valueDecoder() {
        return new ChunkDecoder<Map<Integer, Integer>>() {
            @Override
            public Map<Integer, Integer> readChunk(BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
                // One INT32 codec reads both keys and values, so decoded values are Integer
                // whatever Number type was encoded; hence the different encode and decode generic
                // types.
                return bytesDecodeReader.readMap(ChunkCodecs.INT32);
            }
        };
    }
}
