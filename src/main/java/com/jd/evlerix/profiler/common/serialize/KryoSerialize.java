/*
 * Serializes any object with Kryo, writing the class name along with the object so that reading
 * needs no target type. Each thread gets its own Kryo and its own reusable output buffer through
 * ThreadLocals. Each Kryo tracks references, accepts unregistered classes, uses
 * VersionFieldSerializer as its default, and uses the given class loader when there is one.
 * getInstance lazily creates one shared instance, but it returns a fresh instance when asked for a
 * loader other than the shared one's.
 */
package com.jd.evlerix.profiler.common.serialize;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import evlerix.shade.com.esotericsoftware.kryo.Kryo;
import evlerix.shade.com.esotericsoftware.kryo.io.Input;
import evlerix.shade.com.esotericsoftware.kryo.io.Output;
import evlerix.shade.com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

public class KryoSerialize implements ReportSerializer {

    /**
     * Holds this thread's Output wrapped around its byte stream. Both are reused for every
     * serialize call on that thread.
     */
    private ThreadLocal<Pair<Output, ByteArrayOutputStream>> strams = new ThreadLocal<Pair<Output, ByteArrayOutputStream>>() {
        @Override
        protected Pair<Output, ByteArrayOutputStream> initialValue() {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Output output = new Output(outputStream);
            return new Pair<Output, ByteArrayOutputStream>(output, outputStream);
        }
    };

    private ThreadLocal<Kryo> kryos;

    private static KryoSerialize instance;

    private final ClassLoader loader;

    public KryoSerialize() {
        this(null);
    }

    public KryoSerialize(final ClassLoader classLoader) {
        this.loader = classLoader;
        kryos = new ThreadLocal<Kryo>() {
            @Override
            protected Kryo initialValue() {
                Kryo kryo = new Kryo();
                // With references on, an object reached twice, or through a cycle, is written once
                // and restored as the same instance.
                kryo.setReferences(true);
                kryo.setRegistrationRequired(false);
                kryo.setDefaultSerializer(VersionFieldSerializer.class);
                // A null loader leaves Kryo's own default class loading in place.
                if (classLoader != null) {
                    kryo.setClassLoader(classLoader);
                }
                return kryo;
            }
        };
    }

    public static KryoSerialize getInstance() {
        if (instance == null) {
            instance = new KryoSerialize();
        }
        return instance;
    }

    public static KryoSerialize getInstance(ClassLoader classLoader) {
        if (instance == null) {
            instance = new KryoSerialize(classLoader);
        }
        // The shared instance always keeps the first loader it was created with. A call with any
        // other loader builds a new, unshared instance each time.
        if (instance.loader != classLoader) {
            return new KryoSerialize(classLoader);
        }

        return instance;
    }

    @Override
    public short type() {
        return TYPE_KRYO;
    }

    @Override
    public byte[] serialize(Object target) throws Exception {
        Kryo kryo = kryos.get();
        Pair<Output, ByteArrayOutputStream> stream = strams.get();
        try {
            kryo.writeClassAndObject(stream.getKey(), target);
            // Output buffers writes internally, so without this flush toByteArray would miss the
            // tail of the encoding.
            stream.getKey().flush();
            return stream.getValue().toByteArray();
        } finally {
            // Resetting in finally empties the reused stream, so the next call on this thread
            // starts at zero even if writing failed.
            stream.getValue().reset();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(Class<T> clz, byte[] bytes) {
        Kryo kryo = kryos.get();

        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        Input input = new Input(inputStream);

        // clz is not consulted; the class comes from the bytes themselves, so the cast is
        // unchecked.
        return (T) kryo.readClassAndObject(input);
    }
}
