/*
 * Boots the profiler in-process using Byte Buddy's self-installed instrumentation.
 */
package com.jd.evlerix.profiler;

import evlerix.shade.net.bytebuddy.agent.ByteBuddyAgent;

public class EvleRixEmbedProfiler {

    public static void boot() {
        EvleRixProfiler.boot("", ByteBuddyAgent.install());
    }
}
