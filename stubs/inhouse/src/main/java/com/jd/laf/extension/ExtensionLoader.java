/** Stand-in for the in-house LAF extension library: a source of extensions. Only what the evlerix plug-ins call. */
package com.jd.laf.extension;

import java.util.Collection;

/**
 * Answers which extensions it has for an extensible type.
 */
public interface ExtensionLoader {

    <T> Collection<Plugin<T>> load(Class<T> extensible);
}
