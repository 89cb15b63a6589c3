/*
 * Defines tasks for a java.util.concurrent DelayQueue whose absolute deadline is the delay added
 * to SystemClock time. The deadline is fixed at construction and can be pushed forward again with
 * reset.
 */
package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.common.util.SystemClock;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public interface DelayedTask extends Delayed{

	long getActiveMillis();

	DelayedTask reset();

	boolean process();

	static abstract class AbstractDelayedTask implements DelayedTask{

		private long activeMillis;
		private final long delayMillis;

		public AbstractDelayedTask(long delayMillis) {
			this.delayMillis = delayMillis;
			// The deadline is absolute, so getDelay becomes zero or negative once that time has
			// passed.
			this.activeMillis = delayMillis + SystemClock.millisTime();
		}

		public long getDelay(TimeUnit unit) {
			return unit.convert(activeMillis - SystemClock.millisTime(), TimeUnit.MILLISECONDS);
		}

		/**
		 * A Delayed that is not a DelayedTask has its absolute deadline rebuilt from its remaining
		 * delay.
		 */
		public int compareTo(Delayed o) {
			long targetActiveMillis = 0L;
			if (o instanceof DelayedTask) {
                targetActiveMillis = ((DelayedTask)o).getActiveMillis();
            }else {
				targetActiveMillis = o.getDelay(TimeUnit.MILLISECONDS) + SystemClock.millisTime();
			}
			// The arguments are passed as (other, this), so an earlier deadline compares lower.
			// For example, deadlines 100 and 200 give -1 for the 100 task, which orders tasks by
			// ascending deadline.
			return compareTime(targetActiveMillis, getActiveMillis());
		}

		public long getActiveMillis() {
			return activeMillis;
		}

		/**
		 * Restarts the full delay from the current time.
		 */
		public DelayedTask reset() {
			this.activeMillis = delayMillis + SystemClock.millisTime();
			return this;
		}

		private int compareTime(long x, long y) {
			return x > y ? -1 : x == y ? 0 : 1;
		}

		@Override
		public String toString() {
			return "AbstractDelayedTask{" + "activeMillis=" + activeMillis + ", delayMillis=" + delayMillis + '}';
		}
	}
}
