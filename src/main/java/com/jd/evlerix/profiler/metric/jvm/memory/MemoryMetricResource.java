/*
 * Defines the contract for memory metric groups that JvmMetricResource finds through the profiler
 * context: initialize prepares a group and reports success, and getMetrics then returns its
 * metrics. MemPoolUsed is the shared base whose getValue returns one pool's current used bytes.
 */
package com.jd.evlerix.profiler.metric.jvm.memory;

import com.jd.evlerix.profiler.common.util.KeyHolder;
import com.jd.evlerix.profiler.metric.AbstractKeyMetric;
import com.jd.evlerix.profiler.metric.Metric;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

import java.lang.management.MemoryPoolMXBean;
import java.util.Collection;

@SimpleTribe
public interface MemoryMetricResource {


	/**
	 * A false return, or an exception, makes JvmMetricResource skip this group's metrics.
	 */
	boolean initialize(ProfilerContext profilerContext);

	Collection<? extends Metric> getMetrics();

	abstract class MemPoolUsed extends AbstractKeyMetric.Long {
		private final MemoryPoolMXBean pool;

		public MemPoolUsed(KeyHolder<String> keyHolder, MemoryPoolMXBean pool) {
			super(keyHolder, (byte) 4);
			this.pool = pool;
		}

		@Override
		public long getValue(Object context) {
			return pool.getUsage().getUsed();
		}
	}
}
