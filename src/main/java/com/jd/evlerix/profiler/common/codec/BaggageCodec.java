/*
 * Turns a string-to-string baggage map into a flat byte sequence and back, writing each entry as a
 * key chunk followed by a value chunk with the string chunk codec. CHUNK frames already-encoded
 * baggage bytes as one field so CarrierCodec can embed them in a carrier; an absent or empty
 * baggage is written as a null field.
 */
package com.jd.evlerix.profiler.common.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.protocol.Baggage;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.profiler.common.util.ChunkCodec;
import com.jd.evlerix.profiler.common.util.ChunkCodecs;

import java.util.HashMap;
import java.util.Map;

public class BaggageCodec {
	
	public static Map<String, String> decode(byte[] baggageBytes) {
		Map<String, String> baggageItems = new HashMap<String, String>();
		try {
			BytesDecodeReader reader = new BytesDecodeReader(baggageBytes);
			// Keys and values alternate with no leading count, so reading stops only when the
			// input runs out; a repeated key keeps its last value.
			while (reader.readable()) {
				String key = reader.readChunk(ChunkCodecs.STRING_CODEC);
				String value = reader.readChunk(ChunkCodecs.STRING_CODEC);
				baggageItems.put(key, value);
			}
		} catch (Exception e) {
			throw new RuntimeException("decode baggage error.", e);
		}
		return baggageItems;
	}
	
	public static byte[] encode(Map<String, String> items) {
		// An empty map encodes to null, not to a zero-length array.
		if (items == null || items.isEmpty())
			return null;
		
		BytesEncodingWriter writer = new BytesEncodingWriter();
		try {
			for (Map.Entry<String, String> entry : items.entrySet()) {
				writer.writeChunk(entry.getKey(), ChunkCodecs.STRING_CODEC);
				writer.writeChunk(entry.getValue(), ChunkCodecs.STRING_CODEC);
			}
		} catch (Exception e) {
			throw new RuntimeException("encode baggage error.", e);
		}
		return writer.toByteArray();
	}

	public static final ChunkCodec<Baggage> CHUNK = new ChunkCodec<Baggage>() {

		@Override
		public Baggage readChunk(BytesDecodeReader reader) throws EvlerixDecodeException {
			// A null or zero-length field becomes a null Baggage, so an empty baggage written by
			// writeChunk reads back as null rather than empty.
			byte[] bytes = reader.readField();
			return bytes == null || bytes.length == 0 ? null : new Baggage(bytes);
		}

		@Override
		public void writeChunk(Baggage baggage, BytesEncodingWriter writer) throws EvlerixEncodeException {
			if (baggage == null || baggage.isEmpty()) {
				writer.writeField(null);
			} else {
				writer.writeField(baggage.getBytes());
			}
		}
	};
	
}
