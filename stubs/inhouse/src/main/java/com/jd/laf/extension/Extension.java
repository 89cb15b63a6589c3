/** Stand-in for the in-house LAF extension library: marks an extension class with its name and order. Only what the evlerix plug-ins call. */
package com.jd.laf.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name of an extension, and its place among the extensions of its type (lower comes first).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {

    String value();

    int order();
}
