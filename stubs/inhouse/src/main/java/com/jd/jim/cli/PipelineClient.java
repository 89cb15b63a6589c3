/** Stand-in for the in-house JIMDB 1.x client library: the pipeline of a cluster. Only what the evlerix plug-ins call, plus what a pipeline needs to run in-process. */
package com.jd.jim.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Queues commands for one cluster and runs them together in {@link #flushAndReturnAll()}. Not
 * thread-safe, like a pipeline.
 */
public class PipelineClient {

    private final MemoryStore store;
    private final List<Supplier<Object>> queued = new ArrayList<Supplier<Object>>();

    public PipelineClient(Cluster cluster) {
        this.store = cluster.store();
    }

    public void get(String key) {
        queued.add(() -> store.get(key));
    }

    public void set(String key, String value) {
        queued.add(() -> store.set(key, value));
    }

    public void del(String... keys) {
        queued.add(() -> store.del(keys));
    }

    public void incr(String key) {
        queued.add(() -> store.incr(key));
    }

    public void hSet(String key, String field, String value) {
        queued.add(() -> store.hSet(key, field, value));
    }

    public void hGet(String key, String field) {
        queued.add(() -> store.hGet(key, field));
    }

    /**
     * Runs the queued commands in order and empties the queue. The list holds one reply per
     * command; a command that failed has its exception in its place.
     */
    public List<Object> flushAndReturnAll() {
        List<Object> replies = new ArrayList<Object>(queued.size());
        for (Supplier<Object> command : queued) {
            try {
                replies.add(command.get());
            } catch (RuntimeException e) {
                replies.add(e);
            }
        }
        queued.clear();
        return replies;
    }
}
