/*
 * Encodes and decodes a single double metric value; only the value goes into the bytes, not the
 * entry's id, tags or interval.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.DoubleMetricReportEntry;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;

public class DoubleMetricDataCodec implements MetricDataCodec.Simple<DoubleMetricReportEntry> {
    /**
     * The holder defers creating the shared instance until getInstance is first called, and JVM
     * class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final DoubleMetricDataCodec INSTANCE = new DoubleMetricDataCodec();
    }

    public static DoubleMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.DOUBLE;
    }

    @Override
    public byte[] encodeReportEntry(DoubleMetricReportEntry simpleMetricReportEntry) throws EvlerixEncodeException {
        return ByteUtils.doubleToBytes(simpleMetricReportEntry.getValue());
    }

    @Override
    public DoubleMetricReportEntry createReportEntry() {
        return new DoubleMetricReportEntry();
    }

    @Override
    public void decodeReportValue(DoubleMetricReportEntry entry, BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
        // Reads back what doubleToBytes wrote; both sides must use the same byte layout for values
        // to round-trip.
        entry.setValue(bytesDecodeReader.readDouble());
    }
}
