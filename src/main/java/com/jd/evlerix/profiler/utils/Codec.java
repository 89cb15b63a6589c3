/*
 * Converts between a value of type T and its encoded form O.
 */
package com.jd.evlerix.profiler.utils;

public interface Codec<O, T> {

    O encode(T a);

    T decode(O a);
}
