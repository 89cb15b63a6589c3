/** Stand-in for the in-house JSF 1.x RPC library: the response message of a call. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.msg;

/**
 * The outcome of a call: the provider's return value, or the exception it threw (or the
 * transport failure).
 */
public class ResponseMessage extends BaseMessage {

    private Object response;
    private Throwable exception;

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
