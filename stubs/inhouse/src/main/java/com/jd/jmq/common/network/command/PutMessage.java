/** Stand-in for the in-house JMQ message queue library: the put of a batch of messages. Only what the evlerix plug-ins call, plus what a send needs to run in-process. */
package com.jd.jmq.common.network.command;

import com.jd.jmq.common.message.Message;

import java.util.List;

public class PutMessage {

    private final List<Message> messages;

    public PutMessage(List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
