/*
 * Starts the profiler at most once. boot registers an environment service that exposes the agent
 * arguments and Instrumentation, then boots the bootstrap through the SPI loader. It then hands
 * the bootstrap to ContextManager and adds a JVM shutdown hook. Two atomic flags turn repeated
 * boot calls and repeated hook runs into no-ops.
 */
package com.jd.evlerix.profiler;

import com.jd.evlerix.profiler.service.AgentEnvService;
import com.jd.evlerix.profiler.service.ProfilerBootstrap;
import com.jd.evlerix.profiler.service.SpiServiceLoader;
import com.jd.evlerix.profiler.tracer.context.ContextManager;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;

public class EvleRixProfiler {

    private static AtomicBoolean booted = new AtomicBoolean(false);
    private static AtomicBoolean destroyed = new AtomicBoolean(false);

    public static void boot() {
        // Boots with empty arguments and a null Instrumentation.
        boot("", null);
    }

    public static void boot(final String agentArgs, final Instrumentation instrumentation) {
        // The flag is set before any work, so a boot that throws part-way is not retried by later
        // calls.
        if (!booted.compareAndSet(false, true)) return;

        final ProfilerBootstrap profilerBootstrap = new ProfilerBootstrap();
        SpiServiceLoader spiServiceLoader = new SpiServiceLoader();
        spiServiceLoader.register(new AgentEnvService() {
            @Override
            public String agentArgs() {
                return agentArgs;
            }

            @Override
            public Instrumentation instrumentation() {
                return instrumentation;
            }
        });

        profilerBootstrap.boot(spiServiceLoader);
        // Runs after the bootstrap has booted, so ContextManager receives a started bootstrap.
        ContextManager.initialize(profilerBootstrap);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Guards shutdown so the bootstrap is shut down at most once.
                if (!destroyed.compareAndSet(false, true)) return;
                profilerBootstrap.shutdown();
            }
        });
    }
}
