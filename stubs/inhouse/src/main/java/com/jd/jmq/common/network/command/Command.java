/** Stand-in for the in-house JMQ message queue library: a command exchanged with the broker. Only what the evlerix plug-ins call, plus what a send needs to run in-process. */
package com.jd.jmq.common.network.command;

/**
 * A command and what it carries; the acknowledgement of a put carries the {@link PutMessage}.
 */
public class Command {

    private final Object payload;

    public Command(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
