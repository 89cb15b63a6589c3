/*
 * Hands out one sampling policy per component and operation name, created lazily in a two-level
 * map and rebuilt when any of the four sampling config keys change. Each entry is a shell that
 * wraps a TimeWindowSamplingPolicy. Callers hold the shell, so a config update swaps the inner
 * policy without replacing references already handed out. The limits, sampling rate and window
 * size sit in volatile fields that the factory reads, so shells created later start with the
 * latest values. doInitialize registers the tracker that pushes changes into existing shells.
 */
package com.jd.evlerix.profiler.tracer.sampling;

import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;
import com.jd.evlerix.profiler.utils.ComputingMap;
import com.jd.evlerix.profiler.utils.SmartMap;

/**
 *采样服务实现类
 **/
public class SamplingPolicyServiceImpl extends AbstractActivityService implements SamplingPolicyService {

    /**
     * Outer map is keyed by component and the inner map by operation name, so each (component,
     * operationName) pair resolves to the same shell while it stays in the map.
     */
    private final ComputingMap<Component, ComputingMap<String, SamplingPolicyShell>> policyShellMap = new SmartMap<Component, ComputingMap<String, SamplingPolicyShell>>();
    private final ComputingMap.ValueFactory<Component, ComputingMap<String, SamplingPolicyShell>> componentMapFactory = new ComputingMap.ValueFactory<Component, ComputingMap<String, SamplingPolicyShell>>() {
        @Override
        public ComputingMap<String, SamplingPolicyShell> create(Component key) {
            return new SmartMap<String, SamplingPolicyShell>();
        }
    };

    /**
     * Reads the current volatile config fields at creation time, so a shell created after an
     * update already uses the new limits.
     */
    private ComputingMap.ValueFactory<String, SamplingPolicyShell> policyShellFactory = new ComputingMap.ValueFactory<String, SamplingPolicyShell>() {
        @Override
        public SamplingPolicyShell create(String key) {
            return new SamplingPolicyShell(new TimeWindowSamplingPolicy(
                    lowerLimit, upperLimit, sampling, timeWindowSize));
        }
    };

    /**
     * Defaults apply until the tracker assigns configured values: lower limit 1, upper limit 10,
     * window 5000 ms and sampling 1000.
     */
    private volatile int lowerLimit = TimeWindowSamplingPolicy.DEFAULT_LOWER_LIMIT;
    private volatile int upperLimit = TimeWindowSamplingPolicy.DEFAULT_UPPER_LIMIT;
    private volatile int timeWindowSize = TimeWindowSamplingPolicy.DEFAULT_TIME_WINDOW_SIZE;
    private volatile int sampling = SamplingPolicy.DEFAULT_SAMPLING;


    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        final ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);

        // Refreshes all four fields from configuration, falling back to the defaults, whenever one
        // of the four listed keys changes.
        configurationService.trackConfig(new ConfigurationService.MultiConfigTracker() {
            @Override
            public void update() {
                lowerLimit = configurationService.get(ConfigKey.APM_TRACING_SAMPLING_WINDOW_LOWER_LIMIT,
                        TimeWindowSamplingPolicy.DEFAULT_LOWER_LIMIT);

                upperLimit = configurationService.get(ConfigKey.APM_TRACING_SAMPLING_WINDOW_UPPER_LIMIT,
                        TimeWindowSamplingPolicy.DEFAULT_UPPER_LIMIT);

                timeWindowSize = configurationService.get(ConfigKey.APM_TRACING_SAMPLING_WINDOW_SIZE,
                        TimeWindowSamplingPolicy.DEFAULT_TIME_WINDOW_SIZE);

                sampling = configurationService.get(ConfigKey.APM_TRACING_SAMPLING,
                        SamplingPolicy.DEFAULT_SAMPLING);

                // The inner loop variable shadows the field, hence the qualified outer reference.
                // Each existing shell gets a brand new policy with fresh counters, so invoke and
                // report counts for the current window restart at zero.
                for (ComputingMap<String, SamplingPolicyShell> policyShellMap : SamplingPolicyServiceImpl.this.policyShellMap.values()) {
                    for (SamplingPolicyShell policyShell : policyShellMap.values()) {
                        policyShell.update(new TimeWindowSamplingPolicy(
                                lowerLimit, upperLimit, sampling, timeWindowSize));
                    }
                }
            }
        }, ConfigKey.APM_TRACING_SAMPLING,
                ConfigKey.APM_TRACING_SAMPLING_WINDOW_LOWER_LIMIT,
                ConfigKey.APM_TRACING_SAMPLING_WINDOW_UPPER_LIMIT,
                ConfigKey.APM_TRACING_SAMPLING_WINDOW_SIZE);

        return true;
    }

    @Override
    protected void doShutdown() {

    }

    @Override
    public SamplingPolicy getSamplingPolicy(Component component, String operationName) {
        // The first lookup finds or creates the component's map, and the second finds or creates
        // the shell for the operation name inside it.
        return policyShellMap.createIfAbsent(component, componentMapFactory)
              .createIfAbsent(operationName, policyShellFactory);
    }

    /**
     * Delegates to a replaceable policy so that holders of the shell see config changes without
     * fetching it again.
     */
    private static class SamplingPolicyShell implements SamplingPolicy {

        private volatile SamplingPolicy policy;

        private SamplingPolicyShell(SamplingPolicy policy) {
            this.policy = policy;
        }

        /**
         * Returns the replaced policy; the tracker above ignores it.
         */
        private SamplingPolicy update(SamplingPolicy newPolicy) {
            SamplingPolicy oldPolicy = this.policy;
            this.policy = newPolicy;
            return oldPolicy;
        }

        @Override
        public boolean doSample() {
            // Reads the volatile field once per call, so a concurrent swap makes this call use
            // either the old policy or the new one.
            return policy.doSample();
        }

        @Override
        public String toString() {
            return policy.toString();
        }
    }
}
