/*
 * Byte codes for metric kinds, with a lower-case name for each built once by reflection so codes
 * can be shown as text.
 */
package com.jd.evlerix.profiler.common.constants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class MetricType {
	public static final byte HISTOGRAM = 1;
	public static final byte COUNTER   = 2;
	public static final byte HEARTBEAT = 3;
	public static final byte GAUGES    = 4;

	public static final Map<Byte, String> ALL = new HashMap<Byte, String>();
	static {
		// Only byte-typed fields are kept, which skips ALL itself; a new byte constant joins the
		// map with no other change. Example: HISTOGRAM maps 1 to "histogram".
		for (Field field : MetricType.class.getDeclaredFields()) {
			if (byte.class.equals(field.getType())) {
				try {
					ALL.put(field.getByte(null) , field.getName().toLowerCase());
				} catch (Exception e) {
					throw new RuntimeException("init MetricDataType error.", e);
				}
			}
		}
	}
	
	/**
	 * Codes with no constant return "unknown" instead of null.
	 */
	public static String getName(byte code) {
		String name = ALL.get(code);
		return name == null ? "unknown" : name;
	}
}
