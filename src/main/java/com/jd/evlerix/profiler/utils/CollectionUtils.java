/*
 * Small collection helpers: a null-or-empty check, turning a list of pairs into a map, and a lazy
 * view that walks a list in fixed-size chunks.
 */
package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.common.protocol.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.size() == 0;
	}

	public static <K, V> Map<K, V> listToMap(List<Pair<K, V>> list) {
		// A null or empty list returns the shared immutable empty map. Otherwise, for duplicate
		// keys the later pair's value wins.
		if (isEmpty(list)) {
			return Collections.emptyMap();
		}
		Map<K, V> map = new HashMap<K, V>();
		for (Pair<K, V> pair : list) {
			map.put(pair.getKey(), pair.getValue());
		}
		return map;
	}

	public static <T> SplitList<T> splitList(List<T> origin, int limit) {
		return new SplitList<T>(origin, limit);
	}

	public static class SplitList<T> implements Iterable<List<T>> {
		private final List<T> origin;
		private final int limit;

		private SplitList(List<T> origin, int limit) {
			this.origin = origin;
			this.limit = limit;
		}

		public int size() {
			if (origin == null) {
				return 0;
			}
			// Counts chunks by rounding up, e.g. 10 items with limit 3 gives ceil(3.33) = 4.
			return (int) Math.ceil((float) origin.size() / limit);
		}

		public Iterator<List<T>> iterator() {
			if (origin == null || origin.isEmpty()) {
				return Collections.<List<T>>emptyList().iterator();
			} else {
				return new Iterator<List<T>>() {
					private int offset = 0;
					private int maxIndex = origin.size();

					public boolean hasNext() {
						return offset < maxIndex;
					}

					public List<T> next() {
						// Each chunk is a subList view of origin, not a copy. For example, 10
						// items with limit 3 give [0,3), [3,6), [6,9) and [9,10).
						return origin.subList(offset, Math.min((offset += limit), maxIndex));
					}

					// Removal is ignored, so the origin list is never changed through this
					// iterator.
					public void remove() {
					}
				};
			}
		}
	}
}
