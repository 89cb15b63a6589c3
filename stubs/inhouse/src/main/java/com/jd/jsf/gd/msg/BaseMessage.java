/** Stand-in for the in-house JSF 1.x RPC library: the common type of request and response messages. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.msg;

/**
 * Super type of {@link RequestMessage} and {@link ResponseMessage}, the two messages a
 * {@link com.jd.jsf.gd.protocol.Protocol} encodes.
 */
public abstract class BaseMessage {
}
