/** Stand-in for the in-house JSF 2.x RPC library: a step of the call chain. Only what the evlerix plug-ins call. */
package com.jd.jsf;

import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Takes a request on towards the provider; the future completes with the call's result.
 */
public interface Invoker {

    CompletableFuture<Result> invoke(RequestMessage<Invocation> request);
}
