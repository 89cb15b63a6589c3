/** Stand-in for the in-house JIMDB client library (1.x and 2.x): the in-memory data set behind the stand-in clients. Only what the clients' commands need to run in-process. */
package com.jd.jim.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keys holding strings, hashes or lists, with expiry, following the Redis commands of the same
 * names. A command on a key of another kind throws IllegalStateException (WRONGTYPE); an emptied
 * hash or list is removed, as in Redis.
 */
public class MemoryStore {

    private static final String WRONG_TYPE = "WRONGTYPE Operation against a key holding the wrong kind of value";

    private final Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Expiry time in epoch milliseconds, for keys that have one.
     */
    private final Map<String, Long> deadlines = new HashMap<String, Long>();

    public synchronized String get(String key) {
        return read(key, String.class);
    }

    public synchronized String set(String key, String value) {
        values.put(key, value);
        deadlines.remove(key);
        return "OK";
    }

    public synchronized String setEx(String key, int seconds, String value) {
        if (seconds <= 0) {
            throw new IllegalArgumentException("ERR invalid expire time in setex");
        }
        set(key, value);
        deadlines.put(key, System.currentTimeMillis() + seconds * 1000L);
        return "OK";
    }

    public synchronized long del(String... keys) {
        long removed = 0;
        for (String key : keys) {
            if (live(key)) {
                forget(key);
                removed++;
            }
        }
        return removed;
    }

    public synchronized boolean exists(String key) {
        return live(key);
    }

    /**
     * False when the key does not exist; a time of 0 or less deletes the key.
     */
    public synchronized boolean expire(String key, int seconds) {
        if (!live(key)) {
            return false;
        }
        if (seconds <= 0) {
            forget(key);
        } else {
            deadlines.put(key, System.currentTimeMillis() + seconds * 1000L);
        }
        return true;
    }

    /**
     * Seconds left (rounded), -1 for a key without expiry, -2 for a missing key.
     */
    public synchronized long ttl(String key) {
        if (!live(key)) {
            return -2;
        }
        Long deadline = deadlines.get(key);
        return deadline == null ? -1 : (deadline - System.currentTimeMillis() + 500) / 1000;
    }

    public synchronized long incr(String key) {
        return incrBy(key, 1);
    }

    /**
     * A missing key counts as 0; the key keeps its expiry.
     */
    public synchronized long incrBy(String key, long delta) {
        String current = read(key, String.class);
        long value;
        try {
            value = current == null ? 0 : Long.parseLong(current);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("ERR value is not an integer or out of range");
        }
        value += delta;
        values.put(key, Long.toString(value));
        return value;
    }

    /**
     * 1 when the field is new, 0 when its value was replaced.
     */
    public synchronized long hSet(String key, String field, String value) {
        return hash(key, true).put(field, value) == null ? 1 : 0;
    }

    public synchronized String hGet(String key, String field) {
        Map<String, String> hash = hash(key, false);
        return hash == null ? null : hash.get(field);
    }

    public synchronized long hDel(String key, String... fields) {
        Map<String, String> hash = hash(key, false);
        if (hash == null) {
            return 0;
        }
        long removed = 0;
        for (String field : fields) {
            if (hash.containsKey(field)) {
                hash.remove(field);
                removed++;
            }
        }
        if (hash.isEmpty()) {
            forget(key);
        }
        return removed;
    }

    public synchronized Map<String, String> hGetAll(String key) {
        Map<String, String> hash = hash(key, false);
        return hash == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(hash);
    }

    /**
     * Each value goes to the head in turn; returns the new length.
     */
    public synchronized long lPush(String key, String... items) {
        LinkedList<String> list = list(key, true);
        for (String item : items) {
            list.addFirst(item);
        }
        return list.size();
    }

    public synchronized long rPush(String key, String... items) {
        LinkedList<String> list = list(key, true);
        for (String item : items) {
            list.addLast(item);
        }
        return list.size();
    }

    public synchronized String lPop(String key) {
        LinkedList<String> list = list(key, false);
        if (list == null) {
            return null;
        }
        String item = list.removeFirst();
        if (list.isEmpty()) {
            forget(key);
        }
        return item;
    }

    public synchronized String rPop(String key) {
        LinkedList<String> list = list(key, false);
        if (list == null) {
            return null;
        }
        String item = list.removeLast();
        if (list.isEmpty()) {
            forget(key);
        }
        return item;
    }

    public synchronized long lLen(String key) {
        LinkedList<String> list = list(key, false);
        return list == null ? 0 : list.size();
    }

    /**
     * Both ends inclusive; negative indexes count from the tail (-1 is the last item).
     */
    public synchronized List<String> lRange(String key, long start, long stop) {
        LinkedList<String> list = list(key, false);
        if (list == null) {
            return new ArrayList<String>();
        }
        int size = list.size();
        long from = start < 0 ? Math.max(size + start, 0) : start;
        long to = stop < 0 ? size + stop : Math.min(stop, size - 1);
        if (from > to) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(list.subList((int) from, (int) to + 1));
    }

    /**
     * Drops the key first if it has expired.
     */
    private boolean live(String key) {
        Long deadline = deadlines.get(key);
        if (deadline != null && deadline <= System.currentTimeMillis()) {
            forget(key);
        }
        return values.containsKey(key);
    }

    private void forget(String key) {
        values.remove(key);
        deadlines.remove(key);
    }

    private <T> T read(String key, Class<T> kind) {
        if (!live(key)) {
            return null;
        }
        Object value = values.get(key);
        if (!kind.isInstance(value)) {
            throw new IllegalStateException(WRONG_TYPE);
        }
        return kind.cast(value);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> hash(String key, boolean create) {
        Map<String, String> hash = read(key, Map.class);
        if (hash == null && create) {
            hash = new LinkedHashMap<String, String>();
            values.put(key, hash);
        }
        return hash;
    }

    @SuppressWarnings("unchecked")
    private LinkedList<String> list(String key, boolean create) {
        LinkedList<String> list = read(key, LinkedList.class);
        if (list == null && create) {
            list = new LinkedList<String>();
            values.put(key, list);
        }
        return list;
    }
}
