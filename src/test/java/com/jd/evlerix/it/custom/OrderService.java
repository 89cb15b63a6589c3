package com.jd.evlerix.it.custom;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's class whose methods and constructor plugin.xml names as tracing points.
 */
public class OrderService {

    private final String shop;

    public OrderService(String shop) {
        this.shop = shop;
    }

    /** Inbound: takes the carrier code a caller sent; sends twice, the first send fails. */
    public String receive(String carrierCode, boolean fail) {
        if (fail) {
            throw new IllegalArgumentException("bad order");
        }
        Map<String, String> headers = new HashMap<>();
        try {
            send(headers, true);
        } catch (IllegalStateException expected) {
        }
        send(headers, false);
        return headers.get("evlerix");
    }

    /** Outbound: the handler puts the carrier code into the headers. */
    public void send(Map<String, String> headers, boolean fail) {
        if (fail) {
            throw new IllegalStateException("order rejected");
        }
    }

    /** Named with an argument list that matches no overload: never traced. */
    public void send(String headers) {
    }

    @Override
    public String toString() {
        return "OrderService(" + shop + ")";
    }
}
