/*
 * Registers an EvleRixTracer as the global tracer unless one is already registered, and leaves an
 * existing registration in place.
 */
package com.jd.evlerix.plugin.opentracing.v0_30_0.impl;

import io.opentracing.util.GlobalTracer;

/**
 * 注册PFinder 实现的 OpenTracing
 */
public class TracerRegistrar implements Runnable {
    @Override
    public void run() {
        if (!GlobalTracer.isRegistered()) {
            GlobalTracer.register(new EvleRixTracer());
        }
    }
}
