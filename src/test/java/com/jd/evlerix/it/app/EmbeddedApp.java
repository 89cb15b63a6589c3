package com.jd.evlerix.it.app;

import com.jd.evlerix.profiler.EvleRixEmbedProfiler;

/**
 * A program that starts the agent from its own code.
 */
public class EmbeddedApp {
    public static void main(String[] args) throws Exception {
        EvleRixEmbedProfiler.boot();
        System.out.println("embedded app booted");
    }
}
