/*
 * Pairs a fixed name with an int id that is filled in later. The id counts as available once setup
 * runs. Through merge, a newer holder copies its id and state into an existing instance, so the
 * holders already handed out pick up the values.
 */
package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.common.util.KeyHolder;

public class NamedIntIdHolder implements IntIdHolder, ComputingMap.Mergeable<NamedIntIdHolder> {

    public static NamedIntIdHolder of(String name) {
        return new NamedIntIdHolder(name);
    }

    public static NamedIntIdHolder of(String name, int id) {
        return new NamedIntIdHolder(name).setup(id);
    }

    public static NamedIntIdHolder of(KeyHolder<String> nameHolder, int id) {
        return new NamedIntIdHolder(nameHolder.getKey()).setup(id);
    }

    private final String name;

    /**
     * Starts at -1 and unavailable until setup. Both fields are volatile, and id is written before
     * available, so a reader that sees available true also sees the id.
     */
    private volatile int id = -1;
    private volatile boolean available = false;

    public NamedIntIdHolder(String name) {
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "NamedIntIdHolder{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", available=" + available +
                '}';
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Writes the id first and then marks it available.
     */
    public NamedIntIdHolder setup(int id) {
        this.id = id;
        this.available = true;
        return this;
    }

    @Override
    public NamedIntIdHolder merge(NamedIntIdHolder origin) {
        origin.id = id;
        origin.available = available;
        return origin;
    }
}
