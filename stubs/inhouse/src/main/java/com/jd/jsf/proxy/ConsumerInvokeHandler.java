/** Stand-in for the in-house JSF 2.x RPC library: the consumer side entry of a call. Only what the evlerix plug-ins call, plus what a call needs to run in-process. */
package com.jd.jsf.proxy;

import com.jd.jsf.Invoker;
import com.jd.jsf.Result;
import com.jd.jsf.filter.ConsumerFilter;
import com.jd.jsf.filter.FilterChain;
import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Runs a call through the consumer filters (the LAF extensions of {@link ConsumerFilter}) to the
 * given invoker, which carries it to the provider.
 */
public class ConsumerInvokeHandler {

    /**
     * An async call returns its future at once. A sync call (async false or null) waits for it
     * first; a failed call then throws a CompletionException.
     */
    public CompletableFuture<Result> doInvoke(Invoker invoker, RequestMessage<Invocation> request, Boolean async) {
        CompletableFuture<Result> future = FilterChain.build(ConsumerFilter.class, invoker).invoke(request);
        if (!Boolean.TRUE.equals(async)) {
            future.join();
        }
        return future;
    }
}
