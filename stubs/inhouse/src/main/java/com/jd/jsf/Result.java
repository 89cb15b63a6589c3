/** Stand-in for the in-house JSF 2.x RPC library: the result of a call. Only what the evlerix plug-ins call. */
package com.jd.jsf;

/**
 * The provider's return value, or the exception it threw.
 */
public class Result {

    private final Object value;
    private final Throwable exception;

    public Result(Object value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public Object getValue() {
        return value;
    }

    public boolean isException() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }
}
