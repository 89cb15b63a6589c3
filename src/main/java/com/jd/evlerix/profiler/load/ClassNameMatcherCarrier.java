/*
 * Implemented by types that provide a ClassNameMatcher through classNameMatcher().
 */
package com.jd.evlerix.profiler.load;

public interface ClassNameMatcherCarrier {

    ClassNameMatcher classNameMatcher();
}
