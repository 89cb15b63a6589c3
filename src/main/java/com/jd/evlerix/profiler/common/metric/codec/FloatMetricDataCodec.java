/*
 * Encodes and decodes a single float metric value, writing nothing but the value itself;
 * MetricDataCodecStore finds it under MetricDataType.FLOAT.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.FloatMetricReportEntry;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;

public class FloatMetricDataCodec implements MetricDataCodec.Simple<FloatMetricReportEntry> {
    /**
     * Lazy holder: the singleton is built on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final FloatMetricDataCodec INSTANCE = new FloatMetricDataCodec();
    }

    public static FloatMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.FLOAT;
    }

    @Override
    public byte[] encodeReportEntry(FloatMetricReportEntry simpleMetricReportEntry) throws EvlerixEncodeException {
        // Written with ByteUtils.floatToBytes and read with readFloat; changing one side without
        // the other breaks round-tripping of reports.
        return ByteUtils.floatToBytes(simpleMetricReportEntry.getValue());
    }

    @Override
    public FloatMetricReportEntry createReportEntry() {
        return new FloatMetricReportEntry();
    }

    @Override
    public void decodeReportValue(FloatMetricReportEntry entry, BytesDecodeReader reader) throws EvlerixDecodeException {
        entry.setValue(reader.readFloat());
    }
}
