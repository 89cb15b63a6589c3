/*
 * Serializes objects, and lists of objects, with Protostuff schemas built at runtime from the
 * class. Each call allocates its own 512-byte LinkedBuffer and clears it in finally, so no buffer
 * is shared between calls or threads. Write failures are rethrown as EvlerixEncodeException, while
 * read failures propagate unchanged. getInstance returns a lazily created shared instance. The
 * loader variant loads and initializes this class through the given loader and builds a new
 * instance by reflection on every call.
 */
package com.jd.evlerix.profiler.common.serialize;

import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import evlerix.shade.io.protostuff.LinkedBuffer;
import evlerix.shade.io.protostuff.ProtostuffIOUtil;
import evlerix.shade.io.protostuff.Schema;
import evlerix.shade.io.protostuff.runtime.RuntimeSchema;

/**
 * Protobuf序列化
 */
public class ProtostuffSerializer implements ReportSerializer {

    private static final class InstanceHolder {
        private static final ProtostuffSerializer INSTANCE = new ProtostuffSerializer();
    }

    public static ProtostuffSerializer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static ProtostuffSerializer getInstance(ClassLoader classLoader) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        return (ProtostuffSerializer) Class.forName(ProtostuffSerializer.class.getName(), true, classLoader)
                .newInstance();
    }

    @Override
    public short type() {
        return ReportSerializer.TYPE_PROTOBUF;
    }

    @Override
    public byte[] serialize(Object target) throws Exception {
        // The schema comes from the runtime class of target, not its declared type, and a null
        // target fails here.
        Schema schema = RuntimeSchema.getSchema(target.getClass());
        LinkedBuffer buffer = LinkedBuffer.allocate(512);
        try {
            return ProtostuffIOUtil.toByteArray(target, schema, buffer);
        } catch (Exception e) {
            throw new EvlerixEncodeException(e);
        } finally {
            buffer.clear();
        }
    }

    @Override
    public <T> T deserialize(Class<T> clz, byte[] bytes) throws Exception {
        Schema<T> schema = RuntimeSchema.getSchema(clz);
        // clz needs an accessible no-argument constructor; mergeFrom then fills the fields read
        // from the bytes into that fresh object.
        T obj = clz.newInstance();
        ProtostuffIOUtil.mergeFrom(bytes, obj, schema);
        return obj;
    }

    public <T> byte[] serializeList(Class<T> clz, List<T> list) throws Exception {
        Schema<T> schema = RuntimeSchema.getSchema(clz);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LinkedBuffer buffer = LinkedBuffer.allocate(512);
        try {
            // Writes the whole list into out in a form that deserializeList reads back with the
            // same element schema.
            ProtostuffIOUtil.writeListTo(
                    out,
                    list,
                    schema,
                    buffer
            );
            return out.toByteArray();
        } catch (Exception e) {
            throw new EvlerixEncodeException(e);
        } finally {
            buffer.clear();
        }
    }

    public <T> List<T> deserializeList(Class<T> clz, byte[] bytes) throws Exception {
        Schema<T> schema = RuntimeSchema.getSchema(clz);
        // Expects bytes produced by serializeList for the same element class.
        return ProtostuffIOUtil.parseListFrom(new ByteArrayInputStream(bytes), schema);
    }
}
