package com.jd.evlerix.it.inhouse;

import com.jd.jsf.Result;
import com.jd.jsf.protocol.message.Invocation;
import com.jd.jsf.protocol.message.RequestMessage;
import com.jd.jsf.proxy.ConsumerInvokeHandler;
import com.jd.jsf.proxy.ProviderInvoker;

/**
 * A JSF 2 consumer calling a provider in the same JVM through the filter chains, synchronously and
 * asynchronously with a callback, a few rounds.
 */
public class Jsf2App {

    public static void main(String[] args) throws Exception {
        ProviderInvoker provider = new ProviderInvoker(new Greeter.Impl());
        ConsumerInvokeHandler handler = new ConsumerInvokeHandler();
        for (int i = 0; i < 8; i++) {
            System.out.println("sync " + handler.doInvoke(provider, request("hello"), false).join().getValue());
            Result result = handler.doInvoke(provider, request("helloLater"), true)
                    .whenComplete((r, t) -> System.out.println("callback " + r.getValue())).join();
            System.out.println("async " + result.getValue());
            Thread.sleep(600);
        }
        Thread.sleep(3000);
    }

    private static RequestMessage<Invocation> request(String method) {
        return new RequestMessage<Invocation>(new Invocation(Greeter.class.getName(), "a2", method,
                new Class<?>[]{String.class}, new Object[]{"jsf2"}));
    }
}
