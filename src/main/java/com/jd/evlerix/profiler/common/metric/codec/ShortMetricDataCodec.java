/*
 * Encodes a single short metric value with VarByteUtils and decodes it with readInt16.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.ShortMetricReportEntry;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.VarByteUtils;

public class ShortMetricDataCodec implements MetricDataCodec.Simple<ShortMetricReportEntry> {
    /**
     * Lazy singleton holder, created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final ShortMetricDataCodec INSTANCE = new ShortMetricDataCodec();
    }

    public static ShortMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }


    @Override
    public byte dataType() {
        return MetricDataType.SHORT;
    }

    @Override
    public byte[] encodeReportEntry(ShortMetricReportEntry simpleMetricReportEntry) {
        // The toBytes overload is picked from getValue's static type, and readInt16 on the decode
        // side must consume exactly what that overload writes.
        return VarByteUtils.toBytes(simpleMetricReportEntry.getValue());
    }

    @Override
    public ShortMetricReportEntry createReportEntry() {
        return new ShortMetricReportEntry();
    }

    @Override
    public void decodeReportValue(ShortMetricReportEntry entry, BytesDecodeReader reader) throws EvlerixDecodeException {
        // Fills the empty entry from createReportEntry with the decoded value.
        entry.setValue(reader.readInt16());
    }
}
