/** Stand-in for the in-house JSF 2.x RPC library: the type of provider side filters. Only what the evlerix plug-ins call. */
package com.jd.jsf.filter;

/**
 * A filter of the provider chain; found as LAF extensions of this type.
 */
public interface ProviderFilter extends Filter {
}
