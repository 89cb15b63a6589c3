package com.jd.evlerix.profiler.common.util;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;

/**
 * Reads one value of type T from a BytesDecodeReader.
 */
public interface ChunkDecoder<T> {

    T readChunk(BytesDecodeReader reader) throws EvlerixDecodeException;
}
