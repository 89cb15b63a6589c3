/*
 * The result of an asynchronous operation, read by polling, by blocking in sync, or through
 * completion callbacks.
 */
package com.jd.evlerix.transport.jmtp.utils;

public interface Future<T> {

    interface CompleteListener<T> {
        void onComplete(Future<T> future);
    }

    boolean isComplete();

    boolean isSuccess();

    T get();

    Throwable cause();

    Future<T> sync();

    void addCompleteListener(CompleteListener<T> listener);

}
