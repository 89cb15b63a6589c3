package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

/**
 * Service with a lifecycle: the bootstrap initializes every instance once, in ascending
 * activeOrder, and shuts it down when the profiler stops.
 */
@SimpleTribe
public interface ActivityService {

    void initialize(ProfilerContext profilerContext);

    void shutdown();

    boolean isReady();

    /**
     * Lower values are initialized first.
     */
    int activeOrder();
}
