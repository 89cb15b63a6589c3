package com.jd.evlerix.profiler.common.util;

/**
 * Encoder and decoder of the same chunk type; readChunk must consume exactly what writeChunk
 * wrote.
 */
public interface ChunkCodec<T> extends ChunkEncoder<T>, ChunkDecoder<T> {

}
