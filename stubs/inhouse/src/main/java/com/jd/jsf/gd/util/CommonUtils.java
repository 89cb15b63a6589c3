/** Stand-in for the in-house JSF 1.x RPC library: small value helpers. Only what the evlerix plug-ins call. */
package com.jd.jsf.gd.util;

public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * True only for a non-null {@code TRUE}.
     */
    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }
}
