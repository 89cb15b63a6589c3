package com.jd.evlerix.profiler.common.metric.entry;

import com.jd.evlerix.profiler.common.metric.MetricDataType;

/**
 * Metric entry holding one double value. Its data type is always MetricDataType.DOUBLE.
 */
public class DoubleMetricReportEntry extends AbstractMetricReportEntry {

    private double value;

    @Override
    public byte getDataType() {
        return MetricDataType.DOUBLE;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
