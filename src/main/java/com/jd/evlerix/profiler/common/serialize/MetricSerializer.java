/*
 * Encodes a TMetricPackage into a compact binary layout: a header byte, the data type, the time,
 * an entry count, and then per entry its type, id, string tag pairs, interval and value bytes. The
 * MetricDataCodec registered in the default store for the package's data type encodes each entry's
 * value. When reading, the same codec creates the entry objects and decodes their values. Reading
 * takes the version from the header's high nibble and uses its low-nibble flags to decide whether
 * tags and intervals are present. One shared instance is created lazily through the holder class.
 */
package com.jd.evlerix.profiler.common.serialize;

import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataCodecStore;
import com.jd.evlerix.profiler.common.metric.MetricReportEntry;
import com.jd.evlerix.profiler.common.protocol.TMetricPackage;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodecs;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetricSerializer implements ReportSerializer {
    private static final class InstanceHolder {
        private static final MetricSerializer INSTANCE = new MetricSerializer();
    }

    public static MetricSerializer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The version occupies the high nibble, so it must keep its low four bits clear to leave room
     * for the flags.
     */
    private static final byte VERSION_1 = (byte) 0x10;

    // header:eeeeffff
    // e: version
    // f: flags
    private static final CodecUtils.BooleanFlag TAGS_FLAG = CodecUtils.booleanFlag((byte) 0x01);
    private static final CodecUtils.BooleanFlag INTERVAL_FLAG = CodecUtils.booleanFlag((byte) 0x02);

    /**
     * Serialize always sets both flags, so every payload it writes carries tags and an interval
     * for each entry.
     */
    private static final byte HEADER = (byte) (VERSION_1 | TAGS_FLAG.get(true) | INTERVAL_FLAG.get(true));

    private final MetricDataCodecStore metricDataCodecStore;

    public MetricSerializer() {
        this.metricDataCodecStore = MetricDataCodecStore.getDefault();
    }

    @Override
    public short type() {
        return ReportSerializer.TYPE_METRIC;
    }

    @Override
    public byte[] serialize(Object target) throws Exception {
        if (!(target instanceof TMetricPackage)) {
            throw new IllegalArgumentException("MetricSerializer unsupported serialize target object. target="
                    + target.getClass().getName());
        }

        TMetricPackage metricPackage = (TMetricPackage) target;

        final byte dataType = metricPackage.getDataType();

        // The data type selects the codec; an unregistered type is rejected before any bytes are
        // written.
        final MetricDataCodec codec = this.metricDataCodecStore.get(dataType);

        if (codec == null) {
            throw new IllegalArgumentException("unsupported metric data type. type=" + dataType);
        }


        BytesEncodingWriter writer = new BytesEncodingWriter();
        // The order of these writes must match the reads in deserialize exactly; the format has no
        // field markers to resync on.
        writer.writeByte(HEADER);
        writer.writeByte(dataType);
        writer.writeInt32(metricPackage.getTime());

        List<MetricReportEntry> entries = metricPackage.getEntries();
        // The count precedes the entries so the reader knows how many to decode and can size its
        // list up front.
        writer.writeInt32(entries.size());

        for (MetricReportEntry entry : entries) {
            writer.writeByte(entry.getType());
            writer.writeInt32(entry.getId());
            writer.writePairs(entry.getTags(), ChunkCodecs.STRING_CODEC);
            writer.writeInt32(entry.getIntervalSec());
            // The codec's value bytes come last in each entry. On reading, decodeReportValue
            // consumes them straight from the shared reader.
            writer.writeAllBytes(codec.encodeReportEntry(entry));
        }

        return writer.toByteArray();
    }

    @Override
    public <T> T deserialize(Class<T> clz, byte[] bytes) throws Exception {
        if (clz != TMetricPackage.class) {
            throw new IllegalArgumentException(
                    "MetricSerializer unsupported deserialize target class, target=" + clz);
        }

        BytesDecodeReader reader = new BytesDecodeReader(bytes);
        byte head = reader.readByte();

        // Masking keeps the high nibble. For example, a header of 0x13 gives 0x10, which matches
        // VERSION_1.
        byte version = (byte) (head & 0xF0);

        if (version != VERSION_1) {
            throw new IllegalArgumentException("unsupported metric data version. version=" + version);
        }

        // When a flag is clear, that field is absent from the stream for every entry, and the
        // defaults below are used instead: an empty tag list and an interval of 0.
        boolean hasTags = TAGS_FLAG.check(head);
        boolean hasInterval = INTERVAL_FLAG.check(head);

        final byte dataType = reader.readByte();
        final MetricDataCodec codec = this.metricDataCodecStore.get(dataType);

        if (codec == null) {
            throw new IllegalArgumentException("unsupported metric data type. type=" + dataType);
        }

        int time = reader.readInt32();

        int entryCount = reader.readInt32();
        List<MetricReportEntry> entries = new ArrayList<MetricReportEntry>(entryCount);

        for (int i = 0; i < entryCount; i++) {
            // The codec supplies the concrete entry subclass that its decodeReportValue expects.
            MetricReportEntry reportEntry = codec.createReportEntry();

            reportEntry.setType(reader.readByte());
            reportEntry.setId(reader.readInt32());

            reportEntry.setTags(hasTags ?
                    reader.readPairs(ChunkCodecs.STRING_CODEC) :
                    Collections.emptyList()
            );

            reportEntry.setIntervalSec(
                    hasInterval ?
                            reader.readInt32() :
                            0
            );

            // The codec must consume exactly its own value bytes, or the next entry's type byte
            // would be read from the wrong position.
            codec.decodeReportValue(reportEntry, reader);

            entries.add(reportEntry);
        }

        // The cast holds because clz was checked to be TMetricPackage above.
        return (T) new TMetricPackage(dataType, entries, time);
    }
}
