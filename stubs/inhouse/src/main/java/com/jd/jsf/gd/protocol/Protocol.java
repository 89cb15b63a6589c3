/** Stand-in for the in-house JSF 1.x RPC library: the message codec type. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.protocol;

import java.io.IOException;

/**
 * Turns a {@link com.jd.jsf.gd.msg.RequestMessage} or {@link com.jd.jsf.gd.msg.ResponseMessage}
 * into bytes and back. A request decodes to its {@link com.jd.jsf.gd.msg.Invocation} body, a
 * response to a ResponseMessage.
 */
public interface Protocol {

    byte[] encode(Object message) throws IOException;

    Object decode(byte[] data) throws IOException;
}
