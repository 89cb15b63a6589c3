/*
 * Base for codecs whose entry value is a list of tagged values. Each list item is written as its
 * tag pairs, through the string codec, followed by the value chunk from the subclass's
 * valueEncoder, and is read back in the same order through valueDecoder. The two per-item codecs
 * are built once in the constructor and reused by every encode and decode call. Subclasses supply
 * only dataType and the value encoder and decoder.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.TaggedReportValue;
import com.jd.evlerix.profiler.common.metric.entry.SimpleTaggedReportValue;
import com.jd.evlerix.profiler.common.metric.entry.TaggedMetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodecs;
import com.jd.evlerix.profiler.common.util.ChunkDecoder;
import com.jd.evlerix.profiler.common.util.ChunkEncoder;

import java.util.List;

public abstract class AbstractTaggedMetricDataCodec<E, D> implements MetricDataCodec<TaggedMetricReportEntry<E>, TaggedMetricReportEntry<D>> {
    private final ChunkEncoder<TaggedReportValue<E>> taggedReportValueChunkEncoder;
    private final ChunkDecoder<TaggedReportValue<D>> taggedReportValueChunkDecoder;

    /**
     * valueDecoder and valueEncoder are called here, before any subclass field initializer or
     * constructor body runs, so implementations must not rely on subclass instance fields.
     */
    public AbstractTaggedMetricDataCodec() {
        final ChunkDecoder<D> decoder = valueDecoder();
        taggedReportValueChunkDecoder = new ChunkDecoder<TaggedReportValue<D>>() {
            @Override
            public TaggedReportValue<D> readChunk(BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
                // Tags come before the value; this order must match writeChunk below, or decoding
                // misreads every item.
                List<Pair<String, String>> tags = bytesDecodeReader.readPairs(ChunkCodecs.STRING_CODEC);
                D value = bytesDecodeReader.readChunk(decoder);
                return new SimpleTaggedReportValue<D>(tags, value);
            }
        };

        final ChunkEncoder<E> encoder = valueEncoder();
        taggedReportValueChunkEncoder = new ChunkEncoder<TaggedReportValue<E>>() {
            @Override
            public void writeChunk(TaggedReportValue<E> chunk, BytesEncodingWriter encodingWriter) throws EvlerixEncodeException {
                encodingWriter.writePairs(chunk.getTags(), ChunkCodecs.STRING_CODEC);
                encodingWriter.writeChunk(chunk.getValue(), encoder);
            }
        };
    }

    @Override
    public byte[] encodeReportEntry(TaggedMetricReportEntry<E> metricReportEntry) throws EvlerixEncodeException {
        BytesEncodingWriter writer = new BytesEncodingWriter();
        writer.writeList(metricReportEntry.getValue(), taggedReportValueChunkEncoder);
        return writer.toByteArray();
    }

    @Override
    public TaggedMetricReportEntry<D> createReportEntry() {
        return new TaggedMetricReportEntry<D>();
    }

    @Override
    public void decodeReportValue(TaggedMetricReportEntry<D> entry, BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
        // The decoded list replaces whatever value the entry held.
        entry.setValue(bytesDecodeReader.readList(taggedReportValueChunkDecoder));
    }

    /**
     * Package-private, so only codecs in this package can implement them.
     */
    abstract ChunkEncoder<E> valueEncoder();

    abstract ChunkDecoder<D> valueDecoder();
}
