/** Stand-in for the in-house JSF 1.x RPC library: the future of an async call. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Completes once, with the provider's return value or with a failure, and then tells its
 * {@link AsyncResultListener}s. {@link #setSuccess0}/{@link #setFailure0} only record the outcome;
 * {@link #setSuccess}/{@link #setFailure} record it and then notify the listeners.
 */
public class MsgFuture {

    private final List<AsyncResultListener> listeners = new ArrayList<AsyncResultListener>();
    private boolean done;
    private Object result;
    private Throwable cause;

    public boolean setSuccess(Object result) {
        if (!setSuccess0(result)) {
            return false;
        }
        notifyListeners();
        return true;
    }

    public boolean setFailure(Throwable cause) {
        if (!setFailure0(cause)) {
            return false;
        }
        notifyListeners();
        return true;
    }

    /**
     * Records the value; false when the future was already complete.
     */
    protected boolean setSuccess0(Object result) {
        synchronized (this) {
            if (done) {
                return false;
            }
            this.result = result;
            this.done = true;
            notifyAll();
            return true;
        }
    }

    /**
     * Records the failure; false when the future was already complete.
     */
    protected boolean setFailure0(Throwable cause) {
        synchronized (this) {
            if (done) {
                return false;
            }
            this.cause = cause;
            this.done = true;
            notifyAll();
            return true;
        }
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * The failure, or null while pending or after success.
     */
    public synchronized Throwable cause() {
        return cause;
    }

    /**
     * Waits for completion; a failure is thrown as the cause of an ExecutionException.
     */
    public synchronized Object get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        if (cause != null) {
            throw new ExecutionException(cause);
        }
        return result;
    }

    /**
     * A listener added after completion is told at once, on the calling thread.
     */
    public void addListener(AsyncResultListener listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        listener.operationComplete(this);
    }

    private void notifyListeners() {
        List<AsyncResultListener> toNotify;
        synchronized (this) {
            toNotify = new ArrayList<AsyncResultListener>(listeners);
            listeners.clear();
        }
        for (AsyncResultListener listener : toNotify) {
            listener.operationComplete(this);
        }
    }
}
