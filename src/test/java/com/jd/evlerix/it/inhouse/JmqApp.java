/*
 * Eight times, builds a MessageProducer wired to an in-JVM Listener and calls produce, traced
 * under PFTracing, which sends one message synchronously and one asynchronously with a Callback.
 * Listener prints each message's text and its evlerix attribute; Callback prints the sent text or
 * the failure. The pauses between rounds and at the end leave time for delivery and reporting.
 */
package com.jd.evlerix.it.inhouse;

import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import com.jd.jmq.client.consumer.MessageListener;
import com.jd.jmq.client.producer.AsyncSendCallback;
import com.jd.jmq.client.producer.MessageProducer;
import com.jd.jmq.common.message.Message;
import com.jd.jmq.common.network.command.Command;
import com.jd.jmq.common.network.command.PutMessage;

import java.util.Collections;
import java.util.List;

/**
 * A JMQ producer sending to a listener in the same JVM, synchronously and asynchronously with a
 * callback, from a traced method, a few rounds.
 */
public class JmqApp {

    public static void main(String[] args) throws Exception {
        JmqApp app = new JmqApp();
        for (int i = 0; i < 8; i++) {
            app.produce(new MessageProducer(new Listener()));
            Thread.sleep(600);
        }
        Thread.sleep(3000);
    }

    @PFTracing(name = "produce")
    public void produce(MessageProducer producer) {
        // The third argument selects async sending; the sync send passes null as its callback, the
        // async one a Callback.
        producer.send(Collections.singletonList(new Message("topic", "sync")), 5000, false, null);
        producer.send(Collections.singletonList(new Message("topic", "async")), 5000, true, new Callback());
    }

    /** Prints what it receives. */
    public static class Listener implements MessageListener {
        @Override
        public void onMessage(List<Message> messages) {
            // Only the first message of each batch is printed; an evlerix value of null means no
            // carrier came with it, which InhousePluginsIT treats as a failure.
            System.out.println("received " + messages.get(0).getText() + " evlerix=" + messages.get(0).getAttribute("evlerix"));
        }
    }

    /** Prints the outcome of an async send. */
    public static class Callback implements AsyncSendCallback {
        @Override
        public void success(PutMessage putMessage, Command response) {
            System.out.println("sent " + putMessage.getMessages().get(0).getText());
        }

        @Override
        public void execption(PutMessage putMessage, Throwable cause) {
            System.out.println("failed " + cause);
        }
    }
}
