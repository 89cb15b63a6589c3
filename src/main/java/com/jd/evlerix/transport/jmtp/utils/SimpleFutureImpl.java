/*
 * A Future that is completed exactly once, by whoever calls complete; other threads wait in sync
 * on a one-shot latch or register listeners. The completion fields are written under the object's
 * lock and the latch is released last, so a thread leaving sync sees the final values. Listeners
 * registered before completion run on the completing thread after the lock is released, and later
 * ones run immediately in addCompleteListener.
 */
package com.jd.evlerix.transport.jmtp.utils;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SimpleFutureImpl<T> implements Future<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleFutureImpl.class);
    private boolean complete = false;
    private T value;
    private Throwable cause;

    private List<CompleteListener<T>> completeListeners;
    private boolean success;
    private final CountDownLatch latch = new CountDownLatch(1);

    public static <T> SimpleFutureImpl<T> create() {
        return new SimpleFutureImpl<T>(null);
    }

    /**
     * The initial value is visible through get before completion and is replaced by complete.
     */
    public static <T> SimpleFutureImpl<T> create(T value) {
        return new SimpleFutureImpl<T>(value);
    }

    private SimpleFutureImpl(T value) {
        this.value = value;
    }

    @Override
    public boolean isComplete() {
        synchronized (this) {
            return complete;
        }
    }

    public void complete(boolean success, T value, Throwable cause) {
        synchronized (this) {
            // The latch count doubles as the completed marker, so a second call to complete throws
            // instead of overwriting the result.
            if (latch.getCount() <= 0) {
                throw new RuntimeException("Future is already complete.");
            }
            this.success = success;
            this.complete = true;
            this.value = value;
            this.cause = cause;
            latch.countDown();
        }

        if (completeListeners != null) {
            for (CompleteListener<T> listener : completeListeners) {
                try {
                    listener.onComplete(this);
                } catch (Exception e) {
                    LOGGER.error("Process future listener fault.", e);
                }
            }
        }
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public Throwable cause() {
        return this.cause;
    }

    @Override
    public Future<T> sync() {
        if (isComplete()) return this;

        try {
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.warn("Future await interrupted");
            Thread.currentThread().interrupt();
        }
        return this;
    }

    @Override
    public void addCompleteListener(CompleteListener<T> completeListener) {
        synchronized (this) {
            if (complete) {
                // Runs under the lock and, unlike the loop in complete, lets the listener's
                // exception reach the caller.
                completeListener.onComplete(this);
            } else {
                if (completeListeners == null) {
                    completeListeners = new ArrayList<>();
                }
                completeListeners.add(completeListener);
            }
        }
    }
}
