/** Stand-in for the in-house JSF 1.x RPC library: the consumer side invoker. Only what the evlerix plug-ins call, plus what a call needs to run in-process. */
package com.jd.jsf.gd.client;

import com.jd.jsf.gd.config.ConsumerConfig;
import com.jd.jsf.gd.filter.ConsumerInvokeFilter;
import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.jsf.gd.msg.ResponseMessage;
import com.jd.jsf.gd.util.RpcContext;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a consumer's call: moves the thread's {@link RpcContext} attachments into the invocation,
 * then runs the {@link ConsumerInvokeFilter}. A sync call returns its response; an async call
 * (an async method of the config, or a generic {@code $asyncInvoke}) returns null at once and
 * leaves a {@link MsgFuture} in the RpcContext, completed from another thread.
 */
public class ClientProxyInvoker {

    private static final ExecutorService ASYNC_THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "jsf-async-call");
        thread.setDaemon(true);
        return thread;
    });

    private final ConsumerConfig consumerConfig;
    private final ConsumerInvokeFilter filter;

    public ClientProxyInvoker(ConsumerConfig consumerConfig, ConsumerInvokeFilter filter) {
        this.consumerConfig = consumerConfig;
        this.filter = filter;
    }

    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }

    public ResponseMessage invoke(final RequestMessage request) {
        Invocation invocation = request.getInvocationBody();
        Map<String, Object> attachments = RpcContext.getContext().getAttachments();
        for (Map.Entry<String, Object> attachment : attachments.entrySet()) {
            invocation.addAttachment(attachment.getKey(), attachment.getValue());
        }
        attachments.clear();

        boolean async = consumerConfig.getMethodAsync(request.getMethodName())
                || (consumerConfig.isGeneric() && "$asyncInvoke".equals(invocation.getMethodName()));
        if (!async) {
            return filter.invoke(request);
        }
        // created on the calling thread, before the call leaves it
        final MsgFuture future = new MsgFuture();
        RpcContext.getContext().setFuture(future);
        ASYNC_THREADS.execute(() -> {
            ResponseMessage response = filter.invoke(request);
            if (response.getException() != null) {
                future.setFailure(response.getException());
            } else {
                future.setSuccess(response.getResponse());
            }
        });
        return null;
    }
}
