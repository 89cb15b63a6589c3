/*
 * Boots the embedded profiler as a standalone process after setting the application, platform and
 * debug-logging properties, keeping any configuration-center address already supplied.
 */
package com.jd.tig.bigmesh.evlerix.client;

import com.jd.evlerix.profiler.EvleRixEmbedProfiler;

public class EvlerixClientMock {

    public static void main(String[] args) {
        System.getProperties().put("evlerix.appName", "bigmesh");
        System.getProperties().put("evlerix.platform", "EVLERIX");
        System.getProperties().put("evlerix.log.level", "debug");
        System.getProperties().putIfAbsent("evlerix.cfg.center", "http://203.0.113.10:1800");
        EvleRixEmbedProfiler.boot();
        try {
            // Keeps main alive so the profiler stays running; an interrupt only prints the trace
            // and lets main return.
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
