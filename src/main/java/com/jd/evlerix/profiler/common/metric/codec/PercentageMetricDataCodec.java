/*
 * Encodes a percentage float as a whole number of hundredths through VarByteUtils and decodes it
 * with readInt32 divided by 100, so values keep only two decimal places.
 */
package com.jd.evlerix.profiler.common.metric.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.metric.MetricDataCodec;
import com.jd.evlerix.profiler.common.metric.MetricDataType;
import com.jd.evlerix.profiler.common.metric.entry.PercentageMetricReportEntry;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.VarByteUtils;

public class PercentageMetricDataCodec implements MetricDataCodec.Simple<PercentageMetricReportEntry> {
    /**
     * Lazy singleton holder.
     */
    private static class InstanceHolder {
        private static final PercentageMetricDataCodec INSTANCE = new PercentageMetricDataCodec();
    }

    public static PercentageMetricDataCodec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public byte dataType() {
        return MetricDataType.PERCENTAGE;
    }

    /**
     * Math.round on a float returns an int and clamps at Integer.MAX_VALUE, so large values
     * saturate; halves round up, so 0.125 becomes 12.5, then 13, and decodes to 0.13.
     */
    @Override
    public byte[] encodeReportEntry(PercentageMetricReportEntry simpleMetricReportEntry) {
        // Rounds to the nearest hundredth. For example, 0.1234 * 100 = 12.34 is sent as 12 and decodes to 0.12.
        return VarByteUtils.toBytes(Math.round(simpleMetricReportEntry.getValue() * 100F));
    }

    @Override
    public PercentageMetricReportEntry createReportEntry() {
        return new PercentageMetricReportEntry();
    }

    @Override
    public void decodeReportValue(PercentageMetricReportEntry entry, BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException {
        // Casting to float before dividing keeps the fraction: 12 gives 0.12 instead of the 0 that
        // integer division would give.
        entry.setValue((float) bytesDecodeReader.readInt32() / 100F);
    }
}
