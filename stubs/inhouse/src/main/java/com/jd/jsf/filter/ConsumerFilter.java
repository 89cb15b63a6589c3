/** Stand-in for the in-house JSF 2.x RPC library: the type of consumer side filters. Only what the evlerix plug-ins call. */
package com.jd.jsf.filter;

/**
 * A filter of the consumer chain; found as LAF extensions of this type.
 */
public interface ConsumerFilter extends Filter {
}
