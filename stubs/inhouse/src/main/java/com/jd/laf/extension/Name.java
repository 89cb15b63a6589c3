/** Stand-in for the in-house LAF extension library: the name of an extension. Only what the evlerix plug-ins call. */
package com.jd.laf.extension;

/**
 * An extension's name within its extensible type.
 */
public class Name {

    private final Class<?> type;
    private final String name;

    public Name(Class<?> type, String name) {
        this.type = type;
        this.name = name;
    }
}
