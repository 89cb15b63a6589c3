package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;

/**
 * Metric entry holding one float value. Its data type is always MetricDataType.FLOAT.
 */
public class FloatMetricReportEntry extends AbstractMetricReportEntry {

    private float value;

    @Override
    public byte getDataType() {
        return MetricDataType.FLOAT;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
