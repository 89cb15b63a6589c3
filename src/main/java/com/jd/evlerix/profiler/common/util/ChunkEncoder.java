package com.jd.evlerix.profiler.common.util;

import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;

/**
 * Writes one value of type T into a BytesEncodingWriter.
 */
public interface ChunkEncoder<T> {

    void writeChunk(T chunk, BytesEncodingWriter writer) throws EvlerixEncodeException;
}
