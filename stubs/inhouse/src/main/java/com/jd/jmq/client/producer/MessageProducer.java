/** Stand-in for the in-house JMQ message queue library: the producer. Only what the evlerix plug-ins call, plus what a send needs to run in-process. */
package com.jd.jmq.client.producer;

import com.jd.jmq.client.consumer.MessageListener;
import com.jd.jmq.common.message.Message;
import com.jd.jmq.common.network.command.Command;
import com.jd.jmq.common.network.command.PutMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends messages to the listener it was built with, in the same JVM: each batch is handed to the
 * listener on a consumer thread, and a send succeeds once the listener has taken the batch
 * without throwing.
 */
public class MessageProducer {

    private static final ExecutorService CONSUMER_THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "jmq-consumer");
        thread.setDaemon(true);
        return thread;
    });

    private final MessageListener listener;

    public MessageProducer(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * A sync send waits up to {@code timeout} milliseconds (0 or less: no limit) and throws
     * IllegalStateException when the delivery fails or times out. An async send returns at once
     * and tells the callback, if any, on the consumer thread.
     */
    public void send(List<Message> messages, int timeout, boolean async, AsyncSendCallback callback) {
        if (messages == null || messages.isEmpty()) {
            throw new IllegalArgumentException("no messages to send");
        }
        final List<Message> batch = Collections.unmodifiableList(new ArrayList<Message>(messages));
        final PutMessage putMessage = new PutMessage(batch);
        if (async) {
            CONSUMER_THREADS.execute(() -> {
                try {
                    listener.onMessage(batch);
                } catch (Throwable e) {
                    if (callback != null) {
                        callback.execption(putMessage, e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.success(putMessage, new Command(putMessage));
                }
            });
            return;
        }
        Future<Object> delivery = CONSUMER_THREADS.submit(() -> {
            listener.onMessage(batch);
            return null;
        });
        try {
            if (timeout > 0) {
                delivery.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                delivery.get();
            }
        } catch (ExecutionException e) {
            throw new IllegalStateException("send failed", e.getCause());
        } catch (TimeoutException e) {
            delivery.cancel(true);
            throw new IllegalStateException("send timed out after " + timeout + " ms", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("send interrupted", e);
        }
    }
}
