/*
 * Serializes a trace context carrier to bytes and back, optionally through a Converter that turns
 * the bytes into a transport form such as Base64 text. The layout is a header byte, then path,
 * trace id and trace node id chunks, the span id, the baggage chunk, and the app and op ids.
 * Encoding always writes every section, while decoding accepts a stream that ends after the span
 * id or after the baggage, so both sides must keep this field order.
 */
package com.jd.evlerix.profiler.common.codec;

import com.jd.evlerix.profiler.common.exception.EvlerixDecodeException;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.protocol.CarrierPath;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.common.util.BytesDecodeReader;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;
import com.jd.evlerix.transport.jmtp.utils.CodecUtils;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import evlerix.shade.com.migcomponents.migbase64.Base64;

public class CarrierCodec {

	private static final Logger LOGGER = LoggerFactory.getLogger(CarrierCodec.class);
	
	/**
	 * The high nibble of the header holds the version and the lowest bit the report flag.
	 */
	private static byte VERSION = 0x10;
	private static byte REPORT = 0x01;
	
	public static ContextCarrier decode(InputStream is) throws EvlerixDecodeException {
		BytesDecodeReader reader = new BytesDecodeReader(is);
		
		byte header = reader.readByte();
		// Example: header 0x11 masks to 0x10 and passes with report set; 0x20 logs version 2 and
		// returns null instead of throwing.
		if ((header & 0xf0) != VERSION) {
			LOGGER.debug("Unsupported CarrierCode version. version={}", (header >>> 4) & 0x0f);
			return null;
		}

		boolean report = (header & REPORT) != 0;
		
        CarrierPath carrierPath = reader.readChunk(CarrierPathCodec.DEFAULT);
        ID traceId = reader.readChunk(IDCodec.VAR);
        ID traceNodeId = reader.readChunk(IDCodec.VAR);
        int spanId = reader.readInt32();
        
        ContextCarrier carrier = ContextCarrier.create(traceId, traceNodeId, spanId, carrierPath, report, null, 0, 0);
        
        // Baggage and the app and op ids keep the null, 0, 0 given to create when the stream ends
        // first.
        if (!reader.readable())
        	return carrier;
        carrier.setBaggage(reader.readChunk(BaggageCodec.CHUNK));
        
        if (!reader.readable())
        	return carrier;
        carrier.setAppId(reader.readInt32());
        carrier.setOpId(reader.readInt32());
        
        return carrier;
	}
	
    public static <T> ContextCarrier decode(T code, Converter<T> converter) {
    	byte[] bytes = null;
    	try {
	    	bytes = converter.convert(code);
	    	if (bytes == null)
	    		return null;
	    	
	    	ByteArrayInputStream is = new ByteArrayInputStream(bytes);
	    	return decode(is);

    	} catch(Exception e) {
    		// Any failure is rethrown as a RuntimeException, with the raw bytes in hex when the
    		// converter produced them; a null from the converter gives null without error.
    		if (bytes != null)
    			throw new RuntimeException("carrier decode error. code=(hex)" + CodecUtils.bytesToHexString(bytes), e);
    		else
    			throw new RuntimeException("carrier decode error.", e);
    	}
    }
    
    public static void encode(ByteArrayOutputStream os, ContextCarrier carrier) throws EvlerixEncodeException {
    	BytesEncodingWriter writer = new BytesEncodingWriter(os);
    	
    	byte header = VERSION;
    	if (carrier.isReport())
    		header |= REPORT;
    	writer.writeByte(header);
    	
    	writer.writeChunk(carrier.getPath(), CarrierPathCodec.DEFAULT);
    	writer.writeChunk(carrier.getTraceId(), IDCodec.VAR);
    	writer.writeChunk(carrier.getTraceNodeId(), IDCodec.VAR);
    	writer.writeInt32(carrier.getSpanId());
    	
    	writer.writeChunk(carrier.getBaggage(), BaggageCodec.CHUNK);
    	
    	writer.writeInt32(carrier.getAppId());
    	writer.writeInt32(carrier.getOpId());
    }
    
    public static <T> T encode(ContextCarrier carrier, Converter<T> converter) {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	try {
    		CarrierCodec.encode(os, carrier);
    		
    	} catch(Exception e) {
    		throw new RuntimeException("carrier encode error", e);
    	}
    	return converter.convert(os.toByteArray());
    }
    
    public static final Converter<String> BASE64_CONVERTER = new Converter<String>() {
		@Override
		public String convert(byte[] codeBytes) {
			return Base64.encodeToString(codeBytes, false);
		}
		@Override
		public byte[] convert(String convertedCode) {
			// An empty string yields null, so decode returns null; malformed Base64 becomes a
			// RuntimeException quoting the input.
			if (StringUtil.isEmpty(convertedCode))
				return null;
			
			try {
				return Base64.decode(convertedCode);
			} catch (Exception e) {
				throw new RuntimeException("decode CarrierCode base64 error. base64=" + convertedCode, e);
			}
		}
    };
	
    /**
     * With T as byte[], both Converter methods share one signature, so this one method serves both
     * directions and returns its argument.
     */
    public static final Converter<byte[]> NOOP_CONVERTER = new Converter<byte[]>() {
		@Override
		public byte[] convert(byte[] codeBytes) {
			return codeBytes;
		}
    };
    
    public static interface Converter<T> {
    	T convert(byte[] codeBytes);
    	byte[] convert(T convertedCode);
    }
}
