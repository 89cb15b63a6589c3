package com.jd.evlerix.profiler.common.exception;

/**
 * Thrown when agent data (carrier, metric package, report payload) cannot be encoded.
 */
public class EvlerixEncodeException extends Exception {

    public EvlerixEncodeException() {
    }

    public EvlerixEncodeException(String message) {
        super(message);
    }

    public EvlerixEncodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvlerixEncodeException(Throwable cause) {
        super(cause);
    }
}
