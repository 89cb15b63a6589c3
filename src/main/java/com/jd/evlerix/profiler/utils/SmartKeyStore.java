/*
 * Builds one smart key per parameter and caches it. get first reads the synchronized map without
 * locking. On a miss it locks the map, checks again, and asks the supplier using the fixed base
 * key. A supplier result of null is stored, so the supplier is called again on the next miss for
 * that parameter.
 */
package com.jd.evlerix.profiler.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches one smart key per parameter, each built by the supplier from the base key and that parameter.
 *
 */
public class SmartKeyStore<K, U, T> implements SmartKeySupplier<U, T> {

	public static <K, U, T> SmartKeyStore<K, U, T> of(K baseKey, BiSmartKeySupplier<K, U, T> supplier) {
		return new SmartKeyStore<K, U, T>(baseKey, supplier);
	}

	private final Map<U, SmartKey<T>> smartKeyCache = Collections.synchronizedMap(new HashMap<U, SmartKey<T>>());

	private final K baseKey;
	private final BiSmartKeySupplier<K, U, T> supplier;

	private SmartKeyStore(K baseKey, BiSmartKeySupplier<K, U, T> supplier) {
		this.baseKey = baseKey;
		this.supplier = supplier;
	}

	@Override
	public SmartKey<T> get(U param) {
		SmartKey<T> smartKey = smartKeyCache.get(param);
		if (smartKey == null) {
			synchronized (smartKeyCache) {
				// This re-read happens under the map wrapper's own mutex. A thread that lost the
				// race therefore reuses the key the winning thread stored instead of building
				// another one.
				smartKey = smartKeyCache.get(param);
				if (smartKey == null) {
					smartKey = supplier.get(baseKey, param);
					smartKeyCache.put(param, smartKey);
				}
			}
		}
		return smartKey;
	}

	public K baseKey() {
		return baseKey;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + baseKey + "]";
	}
}
