/*
 * Builds a JSF 1 consumer invoker whose filter passes requests through the Java serialization
 * protocol to a provider wrapping Greeter.Impl, all in one JVM, with helloLater marked async. Each
 * of eight rounds calls hello and prints the response, then calls helloLater, takes its future
 * from RpcContext, adds a listener and prints the future's result.
 */
package com.jd.evlerix.it.inhouse;

import com.jd.jsf.gd.client.AsyncResultListener;
import com.jd.jsf.gd.client.ClientProxyInvoker;
import com.jd.jsf.gd.client.MsgFuture;
import com.jd.jsf.gd.config.ConsumerConfig;
import com.jd.jsf.gd.filter.ConsumerInvokeFilter;
import com.jd.jsf.gd.msg.Invocation;
import com.jd.jsf.gd.msg.RequestMessage;
import com.jd.jsf.gd.protocol.JavaSerializationProtocol;
import com.jd.jsf.gd.server.ProviderProxyInvoker;
import com.jd.jsf.gd.util.RpcContext;

/**
 * A JSF 1 consumer calling a provider in the same JVM, once synchronously and once asynchronously
 * with a listener, a few rounds.
 */
public class Jsf1App {

    public static void main(String[] args) throws Exception {
        ConsumerConfig config = new ConsumerConfig();
        config.setInterfaceId(Greeter.class.getName());
        config.setMethodAsync("helloLater", true);
        ClientProxyInvoker invoker = new ClientProxyInvoker(config,
                new ConsumerInvokeFilter(new ProviderProxyInvoker(new Greeter.Impl()), new JavaSerializationProtocol()));
        for (int i = 0; i < 8; i++) {
            System.out.println("sync " + invoker.invoke(request("hello")).getResponse());
            invoker.invoke(request("helloLater"));
            // The future is read straight after the async invoke, before another call can replace
            // what RpcContext holds.
            MsgFuture future = RpcContext.getContext().getFuture();
            future.addListener(new AsyncResultListener() {
                @Override
                protected void onSuccess(Object result) {
                    System.out.println("listener " + result);
                }
            });
            // get blocks for the result, so both this line and the listener print the same "later
            // jsf" value.
            System.out.println("async " + future.get());
            Thread.sleep(600);
        }
        Thread.sleep(3000);
    }

    private static RequestMessage request(String method) {
        // Every request uses alias a1 and the single argument "jsf".
        return new RequestMessage(new Invocation(Greeter.class.getName(), "a1", method,
                new Class<?>[]{String.class}, new Object[]{"jsf"}));
    }
}
