/** Stand-in for the in-house JSF 1.x RPC library: the listener of an async call's future. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.client;

import java.util.concurrent.ExecutionException;

/**
 * Told by a {@link MsgFuture} when it completes. {@link #operationComplete} hands the outcome to
 * {@link #onSuccess} or {@link #onFailure}, which subclasses override.
 */
public class AsyncResultListener {

    public void operationComplete(MsgFuture future) {
        try {
            // the future is complete, so get() returns at once
            onSuccess(future.get());
        } catch (ExecutionException e) {
            onFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void onSuccess(Object result) {
    }

    protected void onFailure(Throwable cause) {
    }
}
