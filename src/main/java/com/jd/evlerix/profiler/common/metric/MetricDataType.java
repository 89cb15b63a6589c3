/*
 * Assigns each metric data type a byte code, with each tagged variant 20 above its plain form, and
 * builds a code-to-name table by reflection for readable output.
 */
package com.jd.evlerix.profiler.common.metric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class MetricDataType {
    public static final byte SHORT = 0;
    public static final byte INT = 1;
    public static final byte LONG = 2;
    public static final byte FLOAT = 3;
    public static final byte DOUBLE = 4;
    public static final byte PERCENTAGE = 5;
    public static final byte HISTOGRAM = 6;
    public static final byte T_DIGEST = 7;
    public static final byte TAGGED_SHORT = 20;
    public static final byte TAGGED_INT = 21;
    public static final byte TAGGED_LONG = 22;
    public static final byte TAGGED_FLOAT = 23;
    public static final byte TAGGED_DOUBLE = 24;
    public static final byte TAGGED_PERCENTAGE = 25;
    public static final byte TAGGED_HISTOGRAM = 26;
    public static final byte TAGGED_T_DIGEST = 27;
    /**
     * Must be declared before the static block, because static initializers run in textual order
     * and the block writes into this map.
     */
    public static final Map<Byte, String> ALL = new HashMap<Byte, String>();

    static {
        // Every byte-typed field is picked up, so a new constant is named automatically, while ALL
        // itself is skipped as it is not a byte; names are lowercased, so 22 maps to
        // "tagged_long".
        for (Field field : MetricDataType.class.getDeclaredFields()) {
            if (byte.class.equals(field.getType())) {
                try {
                    ALL.put(field.getByte(null), field.getName().toLowerCase());
                } catch (Exception e) {
                    throw new RuntimeException("init MetricDataType error.", e);
                }
            }
        }
    }

    /**
     * Codes with no constant, such as 8, give "unknown".
     */
    public static String getName(byte type) {
        String name = ALL.get(type);
        return name == null ? "unknown" : name;
    }
}
