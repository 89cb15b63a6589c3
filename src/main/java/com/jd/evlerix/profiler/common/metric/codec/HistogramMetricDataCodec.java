/*
 * Encodes a histogram held as a Map with Integer keys and numeric values, and decodes it back into
 * a Map of Integer to Integer. It is the untagged counterpart of TaggedHistogramMetricDataCodec
 * and uses the same map layout.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.ObjectMetricReportEntry;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodecs;

import java.util.Map;

public class HistogramMetricDataCodec implements MetricDataCodec<ObjectMetricReportEntry<Map<Integer, ? extends Number>>, ObjectMetricReportEntry<Map<Integer, Integer>>> {
    /**
     * Lazy holder for the single shared instance.
     */
    private static final class InstanceHolder {
        private static final HistogramMetricDataCodec INSTANCE = new HistogramMetricDataCodec();
    }

    public static HistogramMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.HISTOGRAM;
    }

    @Override
    public byte[] encodeReportEntry(ObjectMetricReportEntry<Map<Integer, ? extends Number>> metricReportEntry) throws EvlerixEncodeException {
        BytesEncodingWriter writer = new BytesEncodingWriter();
        // Keys are written with INT32 and values with INT32_FOR_NUMBER, which lets the encode side
        // accept Long, Integer or other Number values.
        writer.writeMap(metricReportEntry.getValue(), ChunkCodecs.INT32, ChunkCodecs.INT32_FOR_NUMBER);
        return writer.toByteArray();
    }

    @Override
    public ObjectMetricReportEntry<Map<Integer, Integer>> createReportEntry() {
        return new ObjectMetricReportEntry<Map<Integer, Integer>>();
    }

    @Override
    public void decodeReportValue(ObjectMetricReportEntry<Map<Integer, Integer>> entry, BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
        // readMap takes the single codec INT32 for keys and values, so the result holds Integer
        // values; this is why the decoded entry type differs from the encoded one.
        entry.setValue(bytesDecodeReader.readMap(ChunkCodecs.INT32));
    }
}
