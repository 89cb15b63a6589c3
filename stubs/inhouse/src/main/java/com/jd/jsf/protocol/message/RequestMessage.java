/** Stand-in for the in-house JSF 2.x RPC library: the request message around a payload. Only what the evlerix plug-ins call. */
package com.jd.jsf.protocol.message;

/**
 * A request on its way to a provider; the payload of a call is an {@link Invocation}.
 */
public class RequestMessage<T> {

    private final T payLoad;

    public RequestMessage(T payLoad) {
        this.payLoad = payLoad;
    }

    public T getPayLoad() {
        return payLoad;
    }
}
