package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;

/**
 * Metric entry holding a percentage as a float; only two decimals survive encoding. Its data
 * type is always MetricDataType.PERCENTAGE.
 */
public class PercentageMetricReportEntry extends AbstractMetricReportEntry {

    private float value;

    @Override
    public byte getDataType() {
        return MetricDataType.PERCENTAGE;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
