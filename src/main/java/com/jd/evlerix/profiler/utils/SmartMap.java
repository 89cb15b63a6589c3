package com.jd.evlerix.profiler.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map whose create and update steps run under lockObj, which is the map itself unless
 * another lock object is passed in.
 */
public class SmartMap<K, V> extends ConcurrentHashMap<K, V> implements ComputingMap<K, V> {

	private final Object lockObj;

	public SmartMap() {
		lockObj = this;
	}

	public SmartMap(Object lockObj) {
		this.lockObj = lockObj;
	}

	@Override
	public V createIfAbsent(K k, ValueFactory<K, V> valueFactory) {
		return createIfAbsent(k, valueFactory, null);
	}

	/**
	 * create and store a value if absent, or return the existing value
	 * 
	 * @param k
	 * @param valueFactory
	 * @param compensator
	 *          produce the compensated value when valueFactory produced with null value, null value
	 *          if null
	 * @return
	 */
	@Override
	public V createIfAbsent(K k, ValueFactory<K, V> valueFactory, Compensator<K, V> compensator) {
		// A null key returns null without calling the factory.
		if (k == null) {
			return null;
		}
		V v = get(k);
		if (v == null) {
			synchronized (lockObj) {
				v = get(k);
				if (v == null) {
					v = valueFactory.create(k);
					// ConcurrentHashMap rejects null values, so a null from the factory is not
					// stored and the next call asks the factory again. Only the compensator's
					// value is returned; this code does not store it.
					if (v != null) {
						put(k, v);
					}
					else if (compensator != null) {
						v = compensator.compensate(k, this);
					}
				}
			}
		}
		return v;
	}

	/**
	 * merge into the existing value when mergeable, otherwise put the new value; return the previous value
	 * 
	 * @param k
	 * @param v
	 * @return
	 */
	@Override
	public V update(K k, V v) {
		if (k == null) {
			return null;
		}
		synchronized (lockObj) {
			V originV = get(k);
			if (originV == null) {
				return put(k, v);
			}
			else if (v instanceof Mergeable) {
				// Merge runs on the new value with the stored one as its argument. If it returns
				// the stored instance, nothing is written.
				Mergeable mergedV = ((Mergeable) v).merge((Mergeable) originV);
				if (mergedV != originV) {
					return put(k, (V) mergedV);
				}
				else {
					return originV;
				}
			}
			else {
				return put(k, v);
			}
		}
	}
}
