package com.jd.evlerix.profiler.common.command;

/**
 * Remote commands known to the agent. The name is the command string carried in COMMAND packets.
 */
public enum CommandType {

    SUBSCRIBE_SECOND_METRIC("SubscribeSecondMetric"),
    REFRESH_CONFIG("RefreshConfiguration"),
    RECONNECTION("Reconnection");

    private final String name;

    CommandType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
