/*
 * Collects non-heap memory metrics. Each platform memory pool whose name ends with Metaspace,
 * Compressed Class Space or Perm Gen gets a used-bytes metric. The MemoryMXBean supplies used,
 * committed, init and max figures for all non-heap memory. Like the heap group, it is initialized
 * by JvmMetricResource and then read through getMetrics, and every metric reads live values on
 * each getValue.
 */
package com.jd.evlerix.profiler.metric.jvm.memory;

import com.jd.evlerix.profiler.common.constants.JvmMetricKey;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NonHeapMemoryMetricResource implements MemoryMetricResource {
	private final List<Metric> metrics = new ArrayList<>();
	@Override
	public boolean initialize(ProfilerContext profilerContext) {
		// Unlike the heap group, each matching pool adds its own metric, so two pools with the
		// same suffix would give two metrics under one key. A pool that matches none of the
		// suffixes is skipped.
		for (MemoryPoolMXBean memoryPool : ManagementFactory.getMemoryPoolMXBeans()) {
			if(memoryPool.getName().endsWith("Metaspace")){
				metrics.add(new MemPoolMetaSpace(memoryPool));
			}else if(memoryPool.getName().endsWith("Compressed Class Space")){
				metrics.add(new MemPoolCompressedClassSpace(memoryPool));
			}else if(memoryPool.getName().endsWith("Perm Gen")){
				metrics.add(new MemPoolPermGen(memoryPool));
			}

		}
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		if (memoryMXBean != null) {
			metrics.add(new MemNonHeapUsed(memoryMXBean));
			metrics.add(new MemNonHeapCommitted(memoryMXBean));
			metrics.add(new MemNonHeapInit(memoryMXBean));
			metrics.add(new MemNonHeapMax(memoryMXBean));
		}
		// Returns true even when no pool name matched.
		return true;
	}

	@Override
	public Collection<? extends Metric> getMetrics() {
		return metrics;
	}

	/**
	 * These three pool metrics only attach a key to a pool; MemPoolUsed reads the pool's used
	 * bytes.
	 */
	private class MemPoolMetaSpace extends MemoryMetricResource.MemPoolUsed {
		public MemPoolMetaSpace(MemoryPoolMXBean pool) {
			super(JvmMetricKey.MEM_POOL_METASPACE_MEM, pool);
		}

	}

	private class MemPoolCompressedClassSpace extends MemoryMetricResource.MemPoolUsed {
		public MemPoolCompressedClassSpace(MemoryPoolMXBean pool) {
			super(JvmMetricKey.MEM_POOL_COMPRESSED_CLASS_MEM, pool);
		}

	}


	private class MemPoolPermGen extends MemoryMetricResource.MemPoolUsed {
		public MemPoolPermGen(MemoryPoolMXBean pool) {
			super(JvmMetricKey.MEM_POOL_PERM_GEN_MEM, pool);
		}

	}


	/**
	 * Each whole-non-heap metric takes a fresh MemoryUsage on every read and returns 0 when the
	 * read throws, so a failed read yields 0 instead of an error.
	 */
	private static class MemNonHeapUsed extends AbstractKeyMetric.Long {
		private final MemoryMXBean memoryMXBean;

		public MemNonHeapUsed(MemoryMXBean memoryMXBean) {
			super(JvmMetricKey.MEM_NONHEAP_USED, (byte) 4);
			this.memoryMXBean = memoryMXBean;
		}

		@Override
		public long getValue(Object context) {
			try {
				return memoryMXBean.getNonHeapMemoryUsage().getUsed();
			} catch (Throwable e) {
				return 0L;
			}
		}

	}

	private static class MemNonHeapCommitted extends AbstractKeyMetric.Long {
		private final MemoryMXBean memoryMXBean;

		public MemNonHeapCommitted(MemoryMXBean memoryMXBean) {
			super(JvmMetricKey.MEM_NONHEAP_COMMITTED, (byte) 4);
			this.memoryMXBean = memoryMXBean;
		}

		@Override
		public long getValue(Object context){
			try {
				return memoryMXBean.getNonHeapMemoryUsage().getCommitted();
			} catch (Throwable e) {
				return 0L;
			}
		}
	}

	private static class MemNonHeapInit extends AbstractKeyMetric.Long {
		private final MemoryMXBean memoryMXBean;

		public MemNonHeapInit(MemoryMXBean memoryMXBean) {
			super(JvmMetricKey.MEM_NONHEAP_INIT, (byte) 4);
			this.memoryMXBean = memoryMXBean;
		}

		@Override
		public long getValue(Object context) {
			try {
				return memoryMXBean.getNonHeapMemoryUsage().getInit();
			} catch (Throwable e) {
				return 0L;
			}
		}
	}

	private static class MemNonHeapMax extends AbstractKeyMetric.Long {
		private final MemoryMXBean memoryMXBean;

		public MemNonHeapMax(MemoryMXBean memoryMXBean) {
			super(JvmMetricKey.MEM_NONHEAP_MAX, (byte) 4);
			this.memoryMXBean = memoryMXBean;
		}

		@Override
		public long getValue(Object context) {
			// getMax may be -1 when non-heap memory has no defined maximum, and the value is
			// returned as is.
			try {
				return memoryMXBean.getNonHeapMemoryUsage().getMax();
			} catch (Throwable e) {
				return 0L;
			}
		}

	}
}
