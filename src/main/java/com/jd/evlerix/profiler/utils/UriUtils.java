package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.common.util.StringUtil;

import evlerix.shade.com.google.common.net.InetAddresses;

/**
 * Helpers for the host part of URIs.
 */
public class UriUtils {

    /**
     * True for an IPv4 dotted quad ("10.0.0.1") or an IPv6 literal, bare ("::1") or bracketed as in
     * URIs ("[::1]"), with or without a zone ("fe80::1%eth0"). Host names, null and "" give false;
     * no name lookup is made.
     */
    public static boolean isIpAddress(String host) {
        if (StringUtil.isEmpty(host)) {
            return false;
        }
        String address = host;
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        int zone = address.indexOf('%');
        if (zone > 0 && address.indexOf(':') >= 0) {
            address = address.substring(0, zone);
        }
        return InetAddresses.isInetAddress(address);
    }
}
