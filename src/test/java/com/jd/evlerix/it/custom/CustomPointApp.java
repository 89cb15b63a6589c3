package com.jd.evlerix.it.custom;

/**
 * Calls the methods plugin.xml traces: a receive that starts a trace, a receive that continues it with
 * the carrier code the first one's send produced, and a receive that throws.
 */
public class CustomPointApp {
    public static void main(String[] args) throws Exception {
        // give the agent time to connect to the collector
        Thread.sleep(3000);
        OrderService service = new OrderService("shop");
        String code = service.receive(null, false);
        System.out.println("carrier code sent: " + (code != null));
        service.receive(code, false);
        service.send("untraced");
        try {
            service.receive(null, true);
        } catch (IllegalArgumentException expected) {
        }
        Thread.sleep(4000);
        System.out.println("custom point app done");
    }
}
