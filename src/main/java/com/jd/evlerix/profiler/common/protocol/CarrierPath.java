/*
 * Ordered sequence of byte-array segments with a segment count, a total length and a flat form.
 */
package com.jd.evlerix.profiler.common.protocol;

public interface CarrierPath extends Iterable<byte[]>{
	
	public int size();
	
	public int bytesSize();
	
	public byte[] toByteArray();
}
