/*
 * Holds metric codecs in an array indexed directly by their dataType byte, so a decoder can find a
 * codec from the type byte it reads. create builds a store from any set of codecs, and getDefault
 * builds one shared store with nine codecs on its first call.
 */
package com.jd.evlerix.profiler.common.metric;

import com.jd.evlerix.profiler.common.metric.codec.DoubleMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.FloatMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.HistogramMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.IntMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.LongMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.PercentageMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.ShortMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.TaggedHistogramMetricDataCodec;
import com.jd.evlerix.profiler.common.metric.codec.TaggedLongMetricDataCodec;

/**
 * @see MetricDataType
 */
public class MetricDataCodecStore {

    /**
     * Slot i holds the codec whose dataType is i; slots with no codec stay null.
     */
    private final MetricDataCodec[] codecs;

    private static class DefaultHolder {
        private static final MetricDataCodecStore DEFAULT = MetricDataCodecStore.create(
                DoubleMetricDataCodec.getInstance(),
                FloatMetricDataCodec.getInstance(),
                IntMetricDataCodec.getInstance(),
                LongMetricDataCodec.getInstance(),
                ShortMetricDataCodec.getInstance(),
                PercentageMetricDataCodec.getInstance(),
                HistogramMetricDataCodec.getInstance(),
                TaggedHistogramMetricDataCodec.getInstance(),
                TaggedLongMetricDataCodec.getInstance()
        );
    }

    public static MetricDataCodecStore getDefault(){
        return DefaultHolder.DEFAULT;
    }

    public static MetricDataCodecStore create(MetricDataCodec... codecs){
        return new MetricDataCodecStore(codecs);
    }

    /**
     * Sizes the array to the largest dataType plus one, then places each codec; with the default
     * codecs the largest is TAGGED_HISTOGRAM (26), giving 27 slots. If two codecs share a
     * dataType, the later argument wins, and an empty argument list still yields one null slot.
     */
    private MetricDataCodecStore(MetricDataCodec[] metricDataCodecs){
        int maxIndex = 0;
        for (MetricDataCodec codec : metricDataCodecs) {
            maxIndex = Math.max(maxIndex, codec.dataType());
        }
        codecs = new MetricDataCodec[maxIndex + 1];
        for (MetricDataCodec codec : metricDataCodecs) {
            codecs[codec.dataType()] = codec;
        }
    }

    /**
     * Returns null for a type outside the array and for an empty slot alike; in the default store
     * T_DIGEST (7) is in range but has no codec, so it gives null.
     */
    public MetricDataCodec get(byte dataType){
        if (dataType >= 0 && dataType < codecs.length){
            return codecs[dataType];
        } else {
            return null;
        }
    }

}
