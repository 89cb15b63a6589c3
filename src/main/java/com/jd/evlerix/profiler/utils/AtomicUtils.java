/*
 * Hands out round-robin indexes in 0..top-1 from a shared AtomicInteger, folding the counter back
 * below top with compare-and-set once it reaches top.
 */
package com.jd.evlerix.profiler.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicUtils {

	public static int getAndIncrement(AtomicInteger atomicInteger, int top) {
		int result = atomicInteger.getAndIncrement();
		if (result >= top) {
			int curr;
			do {
				curr = atomicInteger.get();
				if (curr >= top) {
					// For example, with top 4 and the counter at 5, the call returns 1 and the
					// loop resets the counter from 6 to 2.
					if (atomicInteger.compareAndSet(curr, curr % top)) {
						break;
					}
				} else {
					break;
				}
			} while (true);
		}
		return result % top;
	}

}
