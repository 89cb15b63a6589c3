/*
 * Encodes and decodes a single int metric value, using VarByteUtils on the write side and the
 * reader's readInt32 on the read side.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.IntMetricReportEntry;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.VarByteUtils;

public class IntMetricDataCodec implements MetricDataCodec.Simple<IntMetricReportEntry> {
    /**
     * Deferred singleton, created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final IntMetricDataCodec INSTANCE = new IntMetricDataCodec();
    }

    public static IntMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.INT;
    }

    @Override
    public byte[] encodeReportEntry(IntMetricReportEntry simpleMetricReportEntry) throws EvlerixEncodeException {
        // The decoder calls readInt32, so whatever format VarByteUtils.toBytes uses for an int
        // must be the one readInt32 consumes.
        return VarByteUtils.toBytes(simpleMetricReportEntry.getValue());
    }

    @Override
    public IntMetricReportEntry createReportEntry() {
        return new IntMetricReportEntry();
    }

    @Override
    public void decodeReportValue(IntMetricReportEntry entry, BytesDecodeReader reader) throws EvlerixDecodeException {
        // Fills the empty entry from createReportEntry, reading from wherever the caller has
        // positioned the reader.
        entry.setValue(reader.readInt32());
    }
}
