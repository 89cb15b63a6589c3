package com.jd.evlerix.it.app;

/**
 * A program that knows nothing of the agent.
 */
public class PlainApp {
    public static void main(String[] args) throws Exception {
        System.out.println("plain app running");
        Thread.sleep(Long.getLong("plain.sleep", 500));
        System.out.println("plain app done");
    }
}
