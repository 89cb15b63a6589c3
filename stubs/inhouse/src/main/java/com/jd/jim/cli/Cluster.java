/** Stand-in for the in-house JIMDB 1.x client library: the cluster client and its Redis commands. Only what the evlerix plug-ins call, plus what the commands need to run in-process. */
package com.jd.jim.cli;

import java.util.List;
import java.util.Map;

/**
 * Runs Redis commands against an in-memory data set (see {@link MemoryStore} for their
 * semantics). Obtained from {@link ReloadableJimClientFactory#getClient()}.
 */
public class Cluster {

    private final MemoryStore store = new MemoryStore();

    public String get(String key) {
        return store.get(key);
    }

    public String set(String key, String value) {
        return store.set(key, value);
    }

    public String setEx(String key, int seconds, String value) {
        return store.setEx(key, seconds, value);
    }

    public long del(String... keys) {
        return store.del(keys);
    }

    public boolean exists(String key) {
        return store.exists(key);
    }

    public boolean expire(String key, int seconds) {
        return store.expire(key, seconds);
    }

    public long ttl(String key) {
        return store.ttl(key);
    }

    public long incr(String key) {
        return store.incr(key);
    }

    public long incrBy(String key, long delta) {
        return store.incrBy(key, delta);
    }

    public long hSet(String key, String field, String value) {
        return store.hSet(key, field, value);
    }

    public String hGet(String key, String field) {
        return store.hGet(key, field);
    }

    public long hDel(String key, String... fields) {
        return store.hDel(key, fields);
    }

    public Map<String, String> hGetAll(String key) {
        return store.hGetAll(key);
    }

    public long lPush(String key, String... items) {
        return store.lPush(key, items);
    }

    public long rPush(String key, String... items) {
        return store.rPush(key, items);
    }

    public String lPop(String key) {
        return store.lPop(key);
    }

    public String rPop(String key) {
        return store.rPop(key);
    }

    public long lLen(String key) {
        return store.lLen(key);
    }

    public List<String> lRange(String key, long start, long stop) {
        return store.lRange(key, start, stop);
    }

    /**
     * The data set, for a {@link PipelineClient} on this cluster.
     */
    MemoryStore store() {
        return store;
    }
}
