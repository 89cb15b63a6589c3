/*
 * Encodes and decodes a single long metric value, writing it with VarByteUtils and reading it back
 * with readInt64.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.LongMetricReportEntry;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.VarByteUtils;

public class LongMetricDataCodec implements MetricDataCodec.Simple<LongMetricReportEntry> {
    /**
     * Lazy singleton holder, initialized on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final LongMetricDataCodec INSTANCE = new LongMetricDataCodec();
    }

    public static LongMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.LONG;
    }

    @Override
    public byte[] encodeReportEntry(LongMetricReportEntry simpleMetricReportEntry) throws EvlerixEncodeException {
        // The toBytes overload is chosen from getValue's static type, and readInt64 must consume
        // exactly what that overload writes.
        return VarByteUtils.toBytes(simpleMetricReportEntry.getValue());
    }

    @Override
    public LongMetricReportEntry createReportEntry() {
        return new LongMetricReportEntry();
    }

    @Override
    public void decodeReportValue(LongMetricReportEntry entry, BytesDecodeReader reader) throws EvlerixDecodeException {
        // Fills the empty entry from createReportEntry; only the value is restored, as no id, tags
        // or interval were encoded.
        entry.setValue(reader.readInt64());
    }
}
