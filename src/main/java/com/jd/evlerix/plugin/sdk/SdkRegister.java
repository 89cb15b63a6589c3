/*
 * Activity service that, on initialize, installs an ActiveSdkContext as the SDK's context using
 * the profiler context it receives; shutdown does nothing and it always reports ready.
 */
package com.jd.evlerix.plugin.sdk;

import com.jd.evlerix.profiler.sdk.EvlerixContextUpdater;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.ProfilerContext;

public class SdkRegister implements ActivityService{

    @Override
    public void initialize(ProfilerContext profilerContext) {
        EvlerixContextUpdater.update(new ActiveSdkContext(profilerContext));
    }

    @Override
    public void shutdown() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int activeOrder() {
        // Order value this service reports; the metric registry service in this package reports
        // 50.
        return 100;
    }
}
