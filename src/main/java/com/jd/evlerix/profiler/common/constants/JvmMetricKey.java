/*
 * Names each JVM metric twice: a dotted hierarchical key returned through KeyHolder's getKey, and
 * a short code from getShortKey. Constants are grouped by garbage collection, threads, class
 * loading, heap, non-heap, memory pools and CPU.
 */
package com.jd.evlerix.profiler.common.constants;

import com.jd.evlerix.profiler.common.util.KeyHolder;

public enum JvmMetricKey implements KeyHolder<String> {

	/**
	 * Full and young collectors have the same three entries: count, count-duration and time.
	 */
	GC_FULL_COUNT("java.jvm.gc.full.Count", "FGCC"),
	GC_FULL_COUNT_DURATION("java.jvm.gc.full.CountDuration", "FGCD"),
	GC_FULL_TIME("java.jvm.gc.full.Time", "FGCT"),
	GC_YOUNG_COUNT("java.jvm.gc.young.Count", "YGCC"),
	GC_YOUNG_COUNT_DURATION("java.jvm.gc.young.CountDuration", "YGCD"),
	GC_YOUNG_TIME("java.jvm.gc.young.Time", "YGCT"),
	
	THREAD_PEAK_THREAD_COUNT("java.jvm.thread.PeakThreadCount", "PTC"),
	THREAD_THREAD_COUNT("java.jvm.thread.ThreadCount", "TC"),
	THREAD_DAEMON_THREAD_COUNT("java.jvm.thread.DaemonThreadCount", "DTC"),
	
	CLASS_LOADED_CLASS_COUNT("java.jvm.class.LoadedClassCount", "LCC"),
	CLASS_TOTAL_LOADED_CLASS_COUNT("java.jvm.class.TotalLoadedClassCount", "TLCC"),
	CLASS_UNLOADED_CLASS_COUNT("java.jvm.class.UnloadedClassCount", "UCC"),
	
	/**
	 * Heap and non-heap share the same four measures: used, committed, init and max.
	 */
	MEM_HEAP_USED("java.jvm.mem.heap.Used", "HMU"),
	MEM_HEAP_COMMITTED("java.jvm.mem.heap.Committed", "CHMU"),
	MEM_HEAP_INIT("java.jvm.mem.heap.Init", "IHMU"),
	MEM_HEAP_MAX("java.jvm.mem.heap.Max", "MHMU"),
	
	MEM_NONHEAP_USED("java.jvm.mem.nonheap.Used", "NHMU"),
	MEM_NONHEAP_COMMITTED("java.jvm.mem.nonheap.Committed", "CNHMU"),
	MEM_NONHEAP_INIT("java.jvm.mem.nonheap.Init", "INHMU"),
	MEM_NONHEAP_MAX("java.jvm.mem.nonheap.Max", "MNHMU"),
	
	/**
	 * Young gen has eden and survivor sub-keys below its own key, while metaspace, compressed
	 * class space and perm gen each pair with a .max key.
	 */
	MEM_POOL_YOUNG_GEN_MEM("java.jvm.mem.pool.YoungGenMem", "YMU"),
	MEM_POOL_YOUNG_GEN_EDEN_MEM("java.jvm.mem.pool.YoungGenMem.eden", "YMEU"),
	MEM_POOL_YOUNG_GEN_SURVIVOR_MEM("java.jvm.mem.pool.YoungGenMem.survivor", "YMSU"),
	MEM_POOL_OLD_GEN_MEM("java.jvm.mem.pool.OldGenMem", "OMU"),
	MEM_POOL_METASPACE_MEM("java.jvm.mem.pool.metaspace", "MSU"),
	MEM_POOL_METASPACE_MEM_MAX("java.jvm.mem.pool.metaspace.max", "MSUX"),
	MEM_POOL_COMPRESSED_CLASS_MEM("java.jvm.mem.pool.CompressedClassSpace", "CCSU"),
	MEM_POOL_COMPRESSED_CLASS_MEM_MAX("java.jvm.mem.pool.CompressedClassSpace.max", "CCSUX"),
	MEM_POOL_PERM_GEN_MEM("java.jvm.mem.pool.PermGenMem", "PMU"),
	MEM_POOL_PERM_GEN_MEM_MAX("java.jvm.mem.pool.PermGenMem.max", "PMUX"),
	
	CPU_USAGE("java.jvm.cpu.usage", "CPU");
	
	
	private final String key;
	private final String shortKey;
	
	private JvmMetricKey(String key, String shortKey) {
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
