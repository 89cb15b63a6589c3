/** Stand-in for the in-house JMQ message queue library: a message with its attributes. Only what the evlerix plug-ins call. */
package com.jd.jmq.common.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A text message for a topic, with string attributes that travel with it to the consumer.
 */
public class Message {

    private final String topic;
    private final String text;
    private final Map<String, String> attributes = new HashMap<String, String>();

    public Message(String topic, String text) {
        this.topic = topic;
        this.text = text;
    }

    public String getTopic() {
        return topic;
    }

    public String getText() {
        return text;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
