/** Stand-in for the in-house JSF 1.x RPC library: the request message around an invocation. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.msg;

/**
 * A call on its way to a provider; its body is the {@link Invocation}.
 */
public class RequestMessage extends BaseMessage {

    private final Invocation invocationBody;

    public RequestMessage(Invocation invocationBody) {
        this.invocationBody = invocationBody;
    }

    public Invocation getInvocationBody() {
        return invocationBody;
    }

    public String getMethodName() {
        return invocationBody.getMethodName();
    }
}
