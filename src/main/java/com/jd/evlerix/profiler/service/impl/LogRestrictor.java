/*
 * Throttles log output as a LogFilter. Each log call passes only while the time-window counter is
 * still below limit. initialize registers a tracker that rebuilds limit and the counter from
 * configuration whenever either key changes, and then adds this filter to the global filter list.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.util.SystemClock;
import com.jd.evlerix.profiler.common.util.TimeWindowCounter;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.LogFilter;
import com.jd.evlerix.profiler.logging.LogLevel;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;

import java.util.concurrent.TimeUnit;

/**
 * 日志限速，主要为防止日志量过大.
 */
public class LogRestrictor implements ActivityService, LogFilter {

    private static final int DEFAULT_LIMIT = 300;

    /**
     * 10 minutes, i.e. 600000 ms.
     */
    private static final int DEFAULT_TIME_WINDOW_MILLIS = (int) TimeUnit.MINUTES.toMillis(10);

    private TimeWindowCounter counter;

    private int limit = DEFAULT_LIMIT;

    public LogRestrictor() {
    }

    @Override
    public boolean filter(String className, LogLevel logLevel, String message, Throwable t) {
        // A null counter disables the limit, which is the case before initialize and whenever the
        // window setting is 0 or less.
        return counter == null || counter.getAndIncrement(SystemClock.millisTime()) < limit;
    }

    @Override
    public void initialize(ProfilerContext profilerContext) {
        final ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
        configurationService.trackConfig(new ConfigurationService.MultiConfigTracker() {
            @Override
            public void update() {
                limit = configurationService.get(ConfigKey.LOG_RESTRICT_LIMIT, DEFAULT_LIMIT);

                Integer timeWindowMillis = configurationService.get(ConfigKey.LOG_RESTRICT_TIME_WINDOW, DEFAULT_TIME_WINDOW_MILLIS);
                if (timeWindowMillis > 0) {
                    // A fresh counter is built on every config update, so any earlier count is
                    // dropped.
                    counter = new TimeWindowCounter(timeWindowMillis);
                } else {
                    counter = null;
                }
            }
        }, ConfigKey.LOG_RESTRICT_LIMIT, ConfigKey.LOG_RESTRICT_TIME_WINDOW);

        // Added only after the tracker is registered, so the filter starts with config-derived
        // settings.
        LogFilter.FILTERS.add(this);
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
        return -100;
    }
}
