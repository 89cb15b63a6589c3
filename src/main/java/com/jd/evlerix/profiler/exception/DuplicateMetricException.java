/*
 * Checked exception whose four constructors each pass their arguments unchanged to the matching
 * Exception constructor, so message and cause behave as in Exception.
 */
package com.jd.evlerix.profiler.exception;

/**
 * 指标-标签冲突异常
 */
public class DuplicateMetricException extends Exception {

    public DuplicateMetricException() {
    }

    public DuplicateMetricException(String message) {
        super(message);
    }

    public DuplicateMetricException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateMetricException(Throwable cause) {
        super(cause);
    }
}
