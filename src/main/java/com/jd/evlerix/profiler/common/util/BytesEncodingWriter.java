package com.jd.evlerix.profiler.common.util;

import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.protocol.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds agent binary data in memory. Integers use the signed variable-length form of
 * VarByteUtils; counts and field lengths are written as int32. Field order must match the order
 * BytesDecodeReader reads them.
 */
public class BytesEncodingWriter {

    private final ByteArrayOutputStream os;

    public BytesEncodingWriter() {
        this(new ByteArrayOutputStream());
    }

    /**
     * Writes into the given stream, so the caller can take the bytes from it.
     */
    public BytesEncodingWriter(ByteArrayOutputStream os) {
        this.os = os;
    }

    public byte[] toByteArray() {
        return os.toByteArray();
    }

    public void writeByte(byte value) throws EvlerixEncodeException {
        os.write(value);
    }

    public void writeInt32(int value) throws EvlerixEncodeException {
        writeAllBytes(VarByteUtils.toBytes(value));
    }

    public void writeInt64(long value) throws EvlerixEncodeException {
        writeAllBytes(VarByteUtils.toBytes(value));
    }

    /**
     * Raw bytes without a length; null writes nothing.
     */
    public void writeAllBytes(byte[] bytes) throws EvlerixEncodeException {
        if (bytes == null) {
            return;
        }
        os.write(bytes, 0, bytes.length);
    }

    /**
     * Length-prefixed bytes. Null and empty both write length 0.
     */
    public void writeField(byte[] bytes) throws EvlerixEncodeException {
        if (bytes == null) {
            writeInt32(0);
        } else {
            writeInt32(bytes.length);
            writeAllBytes(bytes);
        }
    }

    public <T> void writeChunk(T chunk, ChunkEncoder<T> encoder) throws EvlerixEncodeException {
        encoder.writeChunk(chunk, this);
    }

    /**
     * Count, then key and value of each pair. A null list writes count 0.
     */
    public void writePairs(List<Pair<String, String>> pairs, ChunkEncoder<String> encoder) throws EvlerixEncodeException {
        if (pairs == null) {
            writeInt32(0);
            return;
        }
        writeInt32(pairs.size());
        for (Pair<String, String> pair : pairs) {
            encoder.writeChunk(pair.getKey(), this);
            encoder.writeChunk(pair.getValue(), this);
        }
    }

    /**
     * Count, then each item. A null list writes count 0.
     */
    public <T> void writeList(List<T> list, ChunkEncoder<T> encoder) throws EvlerixEncodeException {
        if (list == null) {
            writeInt32(0);
            return;
        }
        writeInt32(list.size());
        for (T item : list) {
            encoder.writeChunk(item, this);
        }
    }

    /**
     * Count, then key and value of each entry. A null map writes count 0. The entries are copied
     * first, so a map still being filled by another thread cannot make the count wrong.
     */
    public <K, V> void writeMap(Map<K, ? extends V> map, ChunkEncoder<K> keyEncoder, ChunkEncoder<V> valueEncoder) throws EvlerixEncodeException {
        if (map == null) {
            writeInt32(0);
            return;
        }
        List<Map.Entry<K, ? extends V>> entries = new ArrayList<Map.Entry<K, ? extends V>>(map.entrySet());
        writeInt32(entries.size());
        for (Map.Entry<K, ? extends V> entry : entries) {
            keyEncoder.writeChunk(entry.getKey(), this);
            valueEncoder.writeChunk(entry.getValue(), this);
        }
    }
}
