/*
 * Runs a subclass's setup and teardown through two flags. initialize claims the initialized flag
 * with compare-and-set, so only the first caller runs doInitialize, and its result becomes the
 * ready flag. initialized is never reset, so a later initialize call does nothing. shutdown acts
 * only after initialize has been called; it clears ready before doShutdown runs. activeOrder
 * defaults to zero.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The type Abstract activity service.
 */
public abstract class AbstractActivityService implements ActivityService {

    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Whether the service finished initializing and is usable.
     */
    protected AtomicBoolean ready = new AtomicBoolean(false);

    
    @Override
    public void initialize(ProfilerContext profilerContext) {
        if (initialized.compareAndSet(false, true)) {
            boolean ready = doInitialize(profilerContext);
            this.ready.set(ready);
        }
    }

    @Override
    public void shutdown() {
        if (initialized.get()) {
            // Cleared before doShutdown so isReady already reports false while teardown runs.
            ready.set(false);
            doShutdown();
        }
    }

    @Override
    public int activeOrder() {
        return 0;
    }

    @Override
    public boolean isReady() {
        return ready.get();
    }

    /**
     * @param profilerContext the profiler context
     * @return the boolean
     */
    protected abstract boolean doInitialize(ProfilerContext profilerContext);

    /**
     * Do shutdown.
     */
    protected abstract void doShutdown();

}
