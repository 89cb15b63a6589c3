/** Stand-in for the in-house JMQ message queue library: the consumer's listener. Only what the evlerix plug-ins call. */
package com.jd.jmq.client.consumer;

import com.jd.jmq.common.message.Message;

import java.util.List;

/**
 * Receives the messages of a topic, a batch at a time. A thrown exception fails the delivery.
 */
public interface MessageListener {

    void onMessage(List<Message> messages) throws Exception;
}
