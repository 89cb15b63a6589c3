/*
 * Declares how one metric data type becomes bytes and back: encodeReportEntry serializes an E,
 * while decoding fills an empty D from createReportEntry; dataType is the store's lookup key.
 */
package com.jd.evlerix.profiler.common.metric;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;

public interface MetricDataCodec<E extends MetricReportEntry,D extends MetricReportEntry> {

    byte dataType();

    byte[] encodeReportEntry(E metricReportEntry) throws EvlerixEncodeException;

    D createReportEntry();

    void decodeReportValue(D entry, BytesDecodeReader bytesDecodeReader) throws EvlerixDecodeException;

    /**
     * For codecs whose encoded and decoded entry types are the same.
     */
    interface Simple<T extends MetricReportEntry> extends MetricDataCodec<T,T>{

    }
}
