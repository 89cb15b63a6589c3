package com.jd.evlerix.profiler.common.exception;

/**
 * Thrown when agent data (carrier, metric package, report payload) cannot be decoded.
 */
public class EvlerixDecodeException extends Exception {

    public EvlerixDecodeException() {
    }

    public EvlerixDecodeException(String message) {
        super(message);
    }

    public EvlerixDecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvlerixDecodeException(Throwable cause) {
        super(cause);
    }
}
