/*
 * Unchecked, so methods can throw it without a throws clause; each constructor passes its
 * arguments unchanged to RuntimeException.
 */
package com.jd.evlerix.profiler.exception;

/**
 * Base unchecked exception of the agent.
 */
public class EvlerixException extends RuntimeException {

    public EvlerixException() {
        super();
    }

    public EvlerixException(String message) {
        super(message);
    }

    public EvlerixException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or null when the cause is null.
     */
    public EvlerixException(Throwable cause) {
        super(cause);
    }
}
