/*
 * Frames a carrier path as a 4-byte length followed by the path bytes. A length of zero or less
 * reads back as the shared CarrierPaths.EMPTY instance, and writing null or that instance emits
 * only a zero length, so a null path decodes as EMPTY, not null.
 */
package com.jd.evlerix.profiler.common.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.protocol.CarrierPath;
import com.jd.evlerix.profiler.common.protocol.CarrierPaths;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodec;

public class CarrierPathCodec {

	public static final ChunkCodec<CarrierPath> DEFAULT = new ChunkCodec<CarrierPath>() {
		@Override
		public CarrierPath readChunk(BytesDecodeReader reader) throws EvlerixDecodeException {
			int len = reader.readInt32();
			if (len > 0) {
				return CarrierPaths.create(reader.readBytes(len));
			} else {
				return CarrierPaths.EMPTY;
			}
		}
		
		@Override
		public void writeChunk(CarrierPath chunk, BytesEncodingWriter writer) throws EvlerixEncodeException {
			
			if (chunk == null || chunk == CarrierPaths.EMPTY) {
				writer.writeInt32(0);
			} else {
				// The length comes from bytesSize, which must equal the length of toByteArray or
				// the reader will take the wrong number of bytes.
				writer.writeInt32(chunk.bytesSize());
				writer.writeAllBytes(chunk.toByteArray());
			}
		}
	};
}
