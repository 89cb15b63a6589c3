package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;

/**
 * Metric entry holding one short value. Its data type is always MetricDataType.SHORT.
 */
public class ShortMetricReportEntry extends AbstractMetricReportEntry {

    private short value;

    @Override
    public byte getDataType() {
        return MetricDataType.SHORT;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }
}
