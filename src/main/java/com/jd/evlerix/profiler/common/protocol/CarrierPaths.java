/*
 * Builds CarrierPath values in three forms: a shared empty path, a path of one byte array, and a
 * path made of an existing path followed by extra arrays. The one-segment and multi-segment forms
 * decide equality by encoding both paths with CarrierPathCodec.DEFAULT and comparing the resulting
 * bytes. Because of this, paths of different classes with the same encoded chunk count as equal.
 * Segment arrays are stored by reference and are not copied.
 */
package com.jd.evlerix.profiler.common.protocol;

import com.jd.evlerix.profiler.common.codec.CarrierPathCodec;
import com.jd.evlerix.profiler.common.exception.EvlerixEncodeException;
import com.jd.evlerix.profiler.common.util.ByteUtils;
import com.jd.evlerix.profiler.common.util.BytesEncodingWriter;

import java.util.Arrays;
import java.util.Iterator;

public class CarrierPaths {
	
	public static final CarrierPath EMPTY = new EmptyPath();
	
	public static final CarrierPath create(byte[] path) {
		// A null array gives the shared EMPTY instead of a one-segment path.
		if (path == null)
			return EMPTY;
		return new SinglePath(path);
	}
	
	public static final CarrierPath create(CarrierPath origin, byte[]... arr) {
		// EMPTY is returned only when both arguments are null. A null arr alone counts as no extra
		// segments and a null origin as no prefix, so the result may still be a ContactPath with
		// zero segments.
		if (origin == null && arr == null)
			return EMPTY; 
		return new ContactPath(origin, arr == null ? new byte[0][] : arr);
	}
	
	private static class SinglePath implements CarrierPath{
		
		private final byte[] path;
		
		private SinglePath(byte[] path){
			this.path=path;
		}
		
		@Override
		public java.util.Iterator<byte[]> iterator() {
			return new Iterator<byte[]>() {
				// hasNext is true only while next is still 0, so the single array is yielded once.
				private int next = 0;
				@Override
				public boolean hasNext() {
					return next == 0;
				}

				@Override
				public byte[] next() {
					next++;
					return SinglePath.this.path;
				}

				@Override
				public void remove() {
				}
			};
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public int bytesSize() {
			return path.length;
		}

		@Override
		public byte[] toByteArray() {
			return path;
		}
		
		@Override
		public boolean equals(Object target) {
			if (!(target instanceof CarrierPath)) {
				return false;
			}
			return CarrierPaths.equals(this,(CarrierPath)target);
		}
	}
	
	private static class EmptyPath implements CarrierPath{
		
		/**
		 * The iterator holds no state, so one instance is shared by every caller.
		 */
		private static final Iterator<byte[]> EMPTY_PATH = new Iterator<byte[]>() {
			
			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public byte[] next() {
				return ByteUtils.EMPTY;
			}

			@Override
			public void remove() {
				
			}
		};

		@Override
		public Iterator<byte[]> iterator() {
			return EMPTY_PATH;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public int bytesSize() {
			return 0;
		}

		@Override
		public byte[] toByteArray() {
			return ByteUtils.EMPTY;
		}
		
		@Override
		public boolean equals(Object target) {
			return target==EMPTY; //should be only one instance
		}
	}
	
	private static class ContactPath implements CarrierPath{
		
		private final byte[][] path;
		private int bytesSize = 0;
		
		/**
		 * Makes two passes over the inputs. The first counts the origin's segments plus the
		 * non-null extras to size the array. The second copies the references in order and sums
		 * their lengths. Example: an origin with segments of 3 and 5 bytes plus extras {a 2-byte
		 * array, null} gives size 3 and bytesSize 10.
		 */
		private ContactPath(CarrierPath origin,byte[]... arr) {
			int size = 0;
			if (origin != null) {
				size+=origin.size();
			}
			for (byte[] item : arr) {
				if (item != null)
					size ++;
			}
			path = new byte[size][];	
			if (size > 0) {
				int index = 0;
				if (origin != null) {
					for (byte[] bytes : origin) {
						path[index++] = bytes;
						bytesSize += bytes.length;
					}
				}
				for (byte[] item : arr) {
					if (item != null) {
						path[index++] = item;
						bytesSize += item.length;
					}
				}
			}
		}

		@Override
		public int size() {
			return path.length;
		}

		@Override
		public int bytesSize() {
			return bytesSize;
		}

		@Override
		public byte[] toByteArray() {
			// Writes each segment in order through BytesEncodingWriter.writeAllBytes. An
			// EvlerixEncodeException on one segment is swallowed and the loop moves on to the
			// next.
			BytesEncodingWriter writer = new BytesEncodingWriter();
			for (byte[] item : this) {
				try {
					writer.writeAllBytes(item);
				} catch (EvlerixEncodeException e) {
				}
			}
			return writer.toByteArray();
		}
		
		@Override
		public boolean equals(Object target) {
			if (!(target instanceof CarrierPath)) {
				return false;
			}
			return CarrierPaths.equals(this,(CarrierPath)target);
		}

		@Override
		public Iterator<byte[]> iterator() {
			return new Iterator<byte[]>() {
				private int next = 0;
				@Override
				public boolean hasNext() {
					return next < path.length;
				}

				@Override
				public byte[] next() {
					return path[next++];
				}

				@Override
				public void remove() {				
				}
			};
		}	
	}
	
	/**
	 * Encodes each path into its own writer with the default codec and compares the two byte
	 * arrays element by element. Any exception during encoding makes the paths unequal.
	 */
	private static boolean equals(CarrierPath p1,CarrierPath p2) {
		BytesEncodingWriter writerP1 = new BytesEncodingWriter();
		BytesEncodingWriter writerP2 = new BytesEncodingWriter();
		try {
			CarrierPathCodec.DEFAULT.writeChunk(p1, writerP1);
			CarrierPathCodec.DEFAULT.writeChunk(p2, writerP2);
		} catch (Exception e) {
			return false;
		}
		return Arrays.equals(writerP1.toByteArray(), writerP2.toByteArray());
	}
	
}
