package com.jd.evlerix.it.inhouse;

/**
 * The service the JSF examples call: {@code hello} synchronously, {@code helloLater} asynchronously.
 */
public interface Greeter {

    String hello(String name);

    String helloLater(String name);

    /** The implementation the providers serve. */
    class Impl implements Greeter {
        @Override
        public String hello(String name) {
            return "hello " + name;
        }

        @Override
        public String helloLater(String name) {
            return "later " + name;
        }
    }
}
