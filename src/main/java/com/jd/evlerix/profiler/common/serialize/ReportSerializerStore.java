/*
 * Looks up a serializer by its type id, using an array indexed directly by type(). The default
 * store holds the Protostuff, Kryo and metric serializers and is built lazily on first use.
 */
package com.jd.evlerix.profiler.common.serialize;

public class ReportSerializerStore {

    private static class DefaultHolder {
        private static final ReportSerializerStore DEFAULT = ReportSerializerStore.create(
                ProtostuffSerializer.getInstance(),
                KryoSerialize.getInstance(),
                MetricSerializer.getInstance()
        );
    }

    public static ReportSerializerStore getDefault() {
        return DefaultHolder.DEFAULT;
    }

    public static ReportSerializerStore create(ReportSerializer ...serializers) {
        return new ReportSerializerStore(serializers);
    }

    private final ReportSerializer[] serializers;

    private ReportSerializerStore(ReportSerializer[] serializers) {
        int maxIndex = 0;

        for (ReportSerializer serializer : serializers) {
            maxIndex = Math.max(maxIndex, serializer.type());
        }

        // Ids 1, 2 and 10 give an array of length 11, with null in the unused slots. If two
        // serializers share a type, the later one wins.
        this.serializers = new ReportSerializer[maxIndex + 1];

        for (ReportSerializer serializer : serializers) {
            this.serializers[serializer.type()] = serializer;
        }
    }

    public ReportSerializer get(short type) {
        // Out-of-range ids return null, and so do ids that fall into an empty slot.
        if (type < 0 || type >= serializers.length) {
            return null;
        }

        return serializers[type];
    }
}
