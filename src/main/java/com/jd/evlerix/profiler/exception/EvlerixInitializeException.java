package com.jd.evlerix.profiler.exception;

/**
 * Evlerix Agent 初始化异常
 */
public class EvlerixInitializeException extends EvlerixException {

    /**
     * Each constructor passes its arguments unchanged to the matching EvlerixException
     * constructor.
     */
    public EvlerixInitializeException() {
        super();
    }

    public EvlerixInitializeException(String message) {
        super(message);
    }

    public EvlerixInitializeException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvlerixInitializeException(Throwable cause) {
        super(cause);
    }
}
