/** Stand-in for the in-house JSF 2.x RPC library: a filter of the call chain. Only what the evlerix plug-ins call. */
package com.jd.jsf.filter;

import com.jd.jsf.Invoker;
import com.jd.jsf.Result;
import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Wraps a call; it passes the request on with {@code invoker.invoke(request)}.
 */
public interface Filter {

    CompletableFuture<Result> invoke(Invoker invoker, RequestMessage<Invocation> request);
}
