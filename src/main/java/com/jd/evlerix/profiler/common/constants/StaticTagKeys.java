/*
 * Static tag keys, each with a wire key and a human-readable display name.
 */
package com.jd.evlerix.profiler.common.constants;

import com.jd.evlerix.profiler.common.util.KeyHolder;

public enum StaticTagKeys implements KeyHolder<String> {
	
	APP_GROUP("_AG", "App Group");
	
	private final String key;
	private final String DisplayName;
	
	private StaticTagKeys(String key, String displayName) {
		this.key = key;
		this.DisplayName = displayName;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	public String getDisplayName() {
		return DisplayName;
	}
	
	/**
	 * Linear scan over the constants; a key that matches none, including null, returns null rather
	 * than throwing.
	 */
	public static StaticTagKeys match(String key) {
		for (StaticTagKeys value : values()) {
			if (value.key.equals(key))
				return value;
		}
		return null;
	}
}
