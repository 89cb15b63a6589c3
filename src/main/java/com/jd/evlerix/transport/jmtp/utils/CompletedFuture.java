/*
 * A Future that is already finished when it is created. Outcome, value and cause are fixed at
 * construction, so callers can use the same listener-based path as they do for pending futures.
 */
package com.jd.evlerix.transport.jmtp.utils;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

public class CompletedFuture<T> implements Future<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CompletedFuture.class);

    public static <T> CompletedFuture<T> create(boolean success, T value, Throwable cause) {
        return new CompletedFuture<T>(success, value, cause);
    }

    private final boolean success;
    private final T value;
    private final Throwable cause;

    private CompletedFuture(boolean success, T value, Throwable cause) {
        this.success = success;
        this.value = value;
        this.cause = cause;
    }

    @Override
    public boolean isComplete() {
        return true;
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
        return cause;
    }

    @Override
    public Future<T> sync() {
        // There is nothing to wait for, since isComplete is always true.
        return this;
    }

    @Override
    public void addCompleteListener(CompleteListener<T> listener) {
        // Runs the listener at once on the caller's thread. Its exceptions are logged, not
        // rethrown.
        try {
            listener.onComplete(this);
        } catch (Exception e) {
            LOGGER.error("invoke CompleteListener error.", e);
        }
    }


}
