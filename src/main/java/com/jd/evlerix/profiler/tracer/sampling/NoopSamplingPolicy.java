/*
 * Sampling policy that samples every call: doSample always returns true.
 */
package com.jd.evlerix.profiler.tracer.sampling;

public class NoopSamplingPolicy implements SamplingPolicy {

    @Override
    public boolean doSample() {
        return true;
    }
}
