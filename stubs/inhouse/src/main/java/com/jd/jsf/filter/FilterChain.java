/** Stand-in for the in-house JSF 2.x RPC library: builds a filter chain from the LAF extensions. Only what a call needs to run in-process. */
package com.jd.jsf.filter;

import com.jd.jsf.Invoker;
import com.jd.laf.extension.ExtensionManager;

import java.util.List;

/**
 * Puts the extensions of a filter type, in their order, in front of a last invoker.
 */
public final class FilterChain {

    private FilterChain() {
    }

    /**
     * The first filter gets the request first; the last one passes it to {@code last}.
     */
    public static Invoker build(Class<? extends Filter> type, Invoker last) {
        List<? extends Filter> filters = ExtensionManager.getExtensions(type);
        Invoker next = last;
        for (int i = filters.size() - 1; i >= 0; i--) {
            final Filter filter = filters.get(i);
            final Invoker inner = next;
            next = request -> filter.invoke(inner, request);
        }
        return next;
    }
}
