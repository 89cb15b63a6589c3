package com.jd.evlerix.profiler;

import java.lang.instrument.Instrumentation;

/**
 * JVM agent entry point, named as Premain-Class and Agent-Class in the agent jar manifest. The
 * agent arguments are handed over unchanged.
 */
public class EvleRixAgent {

    /**
     * Called for -javaagent before the application's main method.
     */
    public static void premain(String args, Instrumentation inst) {
        EvleRixProfiler.boot(args, inst);
    }

    /**
     * Called when the agent is attached to a running JVM.
     */
    public static void agentmain(String args, Instrumentation inst) {
        EvleRixProfiler.boot(args, inst);
    }
}
