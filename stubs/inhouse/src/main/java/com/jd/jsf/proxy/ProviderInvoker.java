/** Stand-in for the in-house JSF 2.x RPC library: the provider side of a call. Only what a call needs to run in-process. */
package com.jd.jsf.proxy;

import com.jd.jsf.Invoker;
import com.jd.jsf.Result;
import com.jd.jsf.filter.FilterChain;
import com.jd.jsf.filter.ProviderFilter;
import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves calls for one service implementation in the same JVM: on a provider thread the request
 * runs through the provider filters (the LAF extensions of {@link ProviderFilter}) and then calls
 * the implementation. Used as the invoker a consumer's chain ends at.
 */
public class ProviderInvoker implements Invoker {

    private static final ExecutorService PROVIDER_THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "jsf2-provider");
        thread.setDaemon(true);
        return thread;
    });

    private final Object ref;

    public ProviderInvoker(Object ref) {
        this.ref = ref;
    }

    @Override
    public CompletableFuture<Result> invoke(RequestMessage<Invocation> request) {
        return CompletableFuture
                .supplyAsync(() -> FilterChain.build(ProviderFilter.class, this::call).invoke(request), PROVIDER_THREADS)
                .thenCompose(future -> future);
    }

    /**
     * An exception thrown by the implementation becomes the result's exception; a call that can't
     * be made fails the future.
     */
    private CompletableFuture<Result> call(RequestMessage<Invocation> request) {
        Invocation invocation = request.getPayLoad();
        try {
            Method method = ref.getClass().getMethod(invocation.getMethodName(), invocation.getArgClasses());
            method.setAccessible(true);
            return CompletableFuture.completedFuture(new Result(method.invoke(ref, invocation.getArgs()), null));
        } catch (InvocationTargetException e) {
            return CompletableFuture.completedFuture(new Result(null, e.getCause()));
        } catch (Exception e) {
            CompletableFuture<Result> failed = new CompletableFuture<Result>();
            failed.completeExceptionally(e);
            return failed;
        }
    }
}
