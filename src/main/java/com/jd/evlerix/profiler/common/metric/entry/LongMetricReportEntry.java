package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;

/**
 * Metric entry holding one long value. Its data type is always MetricDataType.LONG.
 */
public class LongMetricReportEntry extends AbstractMetricReportEntry {

    private long value;

    @Override
    public byte getDataType() {
        return MetricDataType.LONG;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
