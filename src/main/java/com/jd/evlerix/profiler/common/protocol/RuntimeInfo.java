package com.jd.evlerix.profiler.common.protocol;

import com.jd.evlerix.profiler.common.util.KeyHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import evlerix.shade.io.protostuff.Tag;

/**
 * Runtime facts of the application and agent as key/value strings (report type 4, sent
 * Protostuff-serialized).
 */
public class RuntimeInfo {

    /**
     * Shared empty info; it cannot be changed.
     */
    public static final RuntimeInfo EMPTY = new RuntimeInfo(Collections.<String, String>emptyMap());

    @Tag(1)
    private Map<String, String> infos;

    public RuntimeInfo() {
        this(new HashMap<String, String>());
    }

    private RuntimeInfo(Map<String, String> infos) {
        this.infos = infos;
    }

    public void put(KeyHolder<String> key, String value) {
        infos.put(key.getKey(), value);
    }

    /**
     * Copies every entry of other into this info, replacing values of equal keys.
     */
    public void merge(RuntimeInfo other) {
        if (other != null && other.infos != null) {
            infos.putAll(other.infos);
        }
    }

    @Override
    public String toString() {
        return "RuntimeInfo" + infos;
    }
}
