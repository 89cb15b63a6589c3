/** Stand-in for the in-house JSF 1.x RPC library: the last consumer filter, which sends the call. Only what the evlerix plug-ins call, plus what a call needs to run in-process. */
package com.jd.jsf.gd.filter;

import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.jsf.gd.msg.ResponseMessage;
import com.jd.jsf.gd.protocol.Protocol;
import com.jd.jsf.gd.server.ProviderProxyInvoker;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a request to a provider in the same JVM: the request is encoded with the protocol, and on
 * a provider thread decoded, given to the {@link ProviderProxyInvoker}, and its response encoded;
 * the response bytes are decoded back on the calling thread. Failures on the way come back as a
 * response carrying the exception.
 */
public class ConsumerInvokeFilter {

    private static final ExecutorService PROVIDER_THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "jsf-provider");
        thread.setDaemon(true);
        return thread;
    });

    private final ProviderProxyInvoker provider;
    private final Protocol protocol;

    public ConsumerInvokeFilter(ProviderProxyInvoker provider, Protocol protocol) {
        this.provider = provider;
        this.protocol = protocol;
    }

    public ResponseMessage invoke(RequestMessage request) {
        try {
            final byte[] requestBytes = protocol.encode(request);
            byte[] responseBytes = PROVIDER_THREADS.submit(() -> serve(requestBytes)).get();
            return (ResponseMessage) protocol.decode(responseBytes);
        } catch (ExecutionException e) {
            return failure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure(e);
        } catch (IOException e) {
            return failure(e);
        }
    }

    /**
     * The provider's side of the exchange, run on a provider thread.
     */
    private byte[] serve(byte[] requestBytes) throws IOException {
        Invocation invocation = (Invocation) protocol.decode(requestBytes);
        ResponseMessage response = provider.invoke(new RequestMessage(invocation));
        return protocol.encode(response);
    }

    private static ResponseMessage failure(Throwable cause) {
        ResponseMessage response = new ResponseMessage();
        response.setException(cause);
        return response;
    }
}
