package com.jd.evlerix.profiler.common.metric.entry;

/**
 * Metric entry holding an object value, e.g. a histogram's bucket map. Unlike the primitive
 * entries, the data type is set by the producer; it stays 0 until setDataType is called.
 */
public class ObjectMetricReportEntry<T> extends AbstractMetricReportEntry {

    private byte dataType;
    private T value;

    @Override
    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
