/*
 * Predefined operations with non-positive ids, looked up by id through an array indexed by the
 * negated id, or by name through a map, falling back to UNKNOWN.
 */
package com.jd.evlerix.profiler.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>@Description: operations predefined by EvleRix agent</p>
 *
 */
public enum Operations {

	UNKNOWN(0, "unknown"),
	OVERFLOW_SPAN_OPERATION(-1, "overflow_span");

	private static final Map<String, Operations> nameMapper = new HashMap<String, Operations>();  
	/**
	 * Slot i holds the constant with id -i, so ids must run 0, -1, -2 and so on with no gaps, or
	 * class initialization fails with an index error.
	 */
	private static Operations[] idMapper = new Operations[values().length];	

	static {
		for (Operations operations : values()) {
			idMapper[operations.id * -1] = operations;
			nameMapper.put(operations.name, operations);
		}
	}

	private final int id;
	private final String name;

	private Operations(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: -1 maps to slot 1, OVERFLOW_SPAN_OPERATION; 0, positive ids and -2 or lower all
	 * return UNKNOWN.
	 */
	public static Operations match(int id) {
		if (id >= 0 || id * -1 >= values().length)
			return UNKNOWN;
		else
			return idMapper[id * -1];
	}

	public static Operations match(String name) {
		Operations operations = nameMapper.get(name);
		if (operations == null)
			return UNKNOWN;
		else
			return operations;
	}
}
