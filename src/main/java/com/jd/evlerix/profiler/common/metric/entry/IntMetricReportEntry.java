package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;

/**
 * Metric entry holding one int value. Its data type is always MetricDataType.INT.
 */
public class IntMetricReportEntry extends AbstractMetricReportEntry {

    private int value;

    @Override
    public byte getDataType() {
        return MetricDataType.INT;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
