/*
 * Holds string key-value pairs that may arrive as encoded bytes and are decoded by BaggageCodec
 * only when the map is first needed. Until then the raw bytes are kept and getBytes returns them
 * unchanged. Once the bytes are decoded they are dropped, and getBytes encodes the map again. put,
 * get, equals and toString all go through getItems, so calling any of them triggers the decode.
 */
package com.jd.evlerix.profiler.common.protocol;

import com.jd.evlerix.profiler.common.codec.BaggageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName Baggage
 * @Description header item
 */
public class Baggage{
    private byte[] bytes;
    private Map<String, String> items;

    public Baggage(){

    }
    public Baggage(byte[] bytes) {
        this.bytes = bytes;
    }

    public Baggage put(String key, String value) {
        getItems().put(key, value);
        return this;
    }

    public String get(String key) {
        return getItems().get(key);
    }

    /**
     * Builds the map lazily from the stored bytes if there are any, and otherwise starts an empty
     * HashMap. From then on items stays set.
     */
    public Map<String, String> getItems() {
        if (items == null) {
            if (bytes != null) {
                items = BaggageCodec.decode(bytes);
                // Dropping the bytes makes the map the only source, so later puts are reflected in
                // getBytes.
                bytes = null;
            } else {
                items = new HashMap<>();
            }
        }
        return items;
    }

    public byte[] getBytes() {
        if (bytes != null)
            return bytes;
        else
            return BaggageCodec.encode(items);
    }

    /**
     * Answers without decoding, so undecoded bytes count as non-empty even if they would decode to
     * no entries.
     */
    public boolean isEmpty() {
        return (items == null || items.isEmpty()) && bytes == null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Baggage))
            return false;
        Baggage target = (Baggage) obj;
        boolean thisEmpty = isEmpty();
        boolean targetEmpty = target.isEmpty();
        // Two empty baggages are equal whatever form they hold, and an empty one never equals a
        // non-empty one.
        if (thisEmpty && targetEmpty)
            return true;
        if (thisEmpty || targetEmpty)
            return false;
        Map<String, String> targetItems = ((Baggage) obj).getItems();
        Map<String, String> thisItems = getItems();

        if (thisItems.size() != targetItems.size())
            return false;

        // Sizes already match, so each key's value here is compared with what the other map's get
        // returns for that key.
        for (Map.Entry<String, String> entry : thisItems.entrySet()) {
            if (!equals(entry.getValue(), targetItems.get(entry.getKey())))
                return false;
        }
        return true;
    }

    private static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Prints the pairs inside brackets, separated by spaces, e.g. [a=1 b=2], in the map's
     * iteration order.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<String, String> entry : getItems().entrySet()) {
            if (!first) {
                sb.append(" ");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }
}
