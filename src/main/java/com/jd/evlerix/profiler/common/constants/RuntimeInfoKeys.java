/*
 * Keys for the runtime facts a process reports about itself: process, OS, startup paths, JRE,
 * memory totals, collector names and agent version. As in JvmMetricKey, each has a long key from
 * getKey and a short code from getShortKey.
 */
package com.jd.evlerix.profiler.common.constants;

import com.jd.evlerix.profiler.common.util.KeyHolder;

public enum RuntimeInfoKeys implements KeyHolder<String> {

	PID("pid", "PId"),
	AVAILABLE_PROCESSORS("available_processors", "OSAP"),
	OS_NAME("os.name", "OSN"),
	OS_ARCH("os.arch", "OSA"),
	ARGS("args", "ARGS"),
	
	START_PATH("start.path", "SP"),
	START_TIME("start.time", "ST"),
	APPLICATION_PATH("application.path", "AP"),
	
	JAVA_JRE_VERSION("java.jre.version", "JREV"),
	OS_MEM_PHYSICAL_TOTAL("os.mem.physical.total", "TPMS"),
	OS_MEM_SWAP_TOTAL("os.mem.swap.total", "TSSS"),
	OS_MEM_VIRTUAL_COMMITTED("os.mem.virtual.committed", "CVMS"),
	JAVA_JVM_GC_YOUNG_NAME("java.jvm.gc.young.name", "YGCN"),
	JAVA_JVM_GC_FULL_NAME("java.jvm.gc.full.name", "FGCN"),
	
	EVLERIX_AGENT_VERSION("evlerix.agent.version", "PAVER");
	
	
	private final String key;
	private final String shortKey;
	
	private RuntimeInfoKeys(String key, String shortKey) {
		this.key = key;
		this.shortKey = shortKey;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	public String getShortKey() {
		return shortKey;
	}
}
