package com.jd.evlerix.plugin.common.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a JDBC URL of the form {@code <scheme>//<hosts>[/<database>][?<properties>]} into a
 * ConnectionInfo. This covers the MySQL forms jdbc:mysql://, jdbc:mysql:loadbalance://,
 * jdbc:mysql:replication:// and jdbc:mysql+srv://, with hosts written as host[:port],
 * [ipv6][:port], user[:password]@host[:port], (host=..,port=..) or address=(host=..)(port=..).
 */
public class URLParsers {

    private static final String HOSTS_START = "//";

    private static final String ADDRESS_PREFIX = "address=";

    /**
     * Never returns null. The properties after '?' and any user or password written in the host
     * list are left out of the result. Null or "" gives an empty URL; a URL without "//" is kept up
     * to '?', with no hosts and no database.
     */
    public static ConnectionInfo parser(String url) {
        if (url == null) {
            return new ConnectionInfo("", null, null);
        }
        String text = url.trim();
        int hostsStart = text.indexOf(HOSTS_START);
        if (hostsStart < 0) {
            int queryStart = text.indexOf('?');
            return new ConnectionInfo(queryStart < 0 ? text : text.substring(0, queryStart), null, null);
        }
        String scheme = text.substring(0, hostsStart);
        String rest = text.substring(hostsStart + HOSTS_START.length());

        // The host list ends at the first '/' or '?' outside brackets and parentheses.
        int hostsEnd = indexAtTopLevel(rest, "/?");
        String hostsSection = hostsEnd < 0 ? rest : rest.substring(0, hostsEnd);
        List<String> hostList = new ArrayList<String>();
        parseHosts(hostsSection, hostList);
        String hosts = String.join(",", hostList);

        StringBuilder cleanUrl = new StringBuilder(scheme).append(HOSTS_START).append(hosts);
        String databaseName = null;
        if (hostsEnd >= 0 && rest.charAt(hostsEnd) == '/') {
            String path = rest.substring(hostsEnd + 1);
            int queryStart = path.indexOf('?');
            if (queryStart >= 0) {
                path = path.substring(0, queryStart);
            }
            cleanUrl.append('/').append(path);
            if (!path.isEmpty()) {
                databaseName = path;
            }
        }
        return new ConnectionInfo(cleanUrl.toString(), hosts, databaseName);
    }

    private static void parseHosts(String section, List<String> hosts) {
        for (String spec : splitAtTopLevel(section)) {
            spec = spec.trim();
            if (spec.isEmpty()) {
                continue;
            }
            if (spec.startsWith("[") && spec.endsWith("]") && isHostList(spec.substring(1, spec.length() - 1))) {
                // a bracketed sub-list such as [host1:3306,host2:3306]; "[::1]" is an IPv6 address
                parseHosts(spec.substring(1, spec.length() - 1), hosts);
            } else if (spec.startsWith("(") || spec.regionMatches(true, 0, ADDRESS_PREFIX, 0, ADDRESS_PREFIX.length())) {
                String host = parseKeyValueHost(spec);
                if (host != null) {
                    hosts.add(host);
                }
            } else {
                hosts.add(stripUserInfo(spec));
            }
        }
    }

    private static boolean isHostList(String text) {
        return text.indexOf(',') >= 0 || text.indexOf('(') >= 0 || text.indexOf('=') >= 0;
    }

    /**
     * Reads only the host, port and address keys, so no other value (e.g. a password) is kept.
     * Gives null when the spec names no host.
     */
    private static String parseKeyValueHost(String spec) {
        if (spec.regionMatches(true, 0, ADDRESS_PREFIX, 0, ADDRESS_PREFIX.length())) {
            spec = spec.substring(ADDRESS_PREFIX.length());
        }
        String host = null;
        String port = null;
        String address = null;
        for (String pair : spec.split("[(),]")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if ("host".equalsIgnoreCase(key)) {
                host = value;
            } else if ("port".equalsIgnoreCase(key)) {
                port = value;
            } else if ("address".equalsIgnoreCase(key)) {
                address = value;
            }
        }
        if (host == null) {
            return address == null ? null : stripUserInfo(address);
        }
        if (port == null) {
            return host;
        }
        boolean bareIpv6 = host.indexOf(':') >= 0 && !host.startsWith("[");
        return (bareIpv6 ? "[" + host + "]" : host) + ":" + port;
    }

    private static String stripUserInfo(String spec) {
        return spec.substring(spec.lastIndexOf('@') + 1);
    }

    private static int indexAtTopLevel(String text, String chars) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                if (depth > 0) {
                    depth--;
                }
            } else if (depth == 0 && chars.indexOf(c) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitAtTopLevel(String text) {
        List<String> parts = new ArrayList<String>();
        String rest = text;
        int comma;
        while ((comma = indexAtTopLevel(rest, ",")) >= 0) {
            parts.add(rest.substring(0, comma));
            rest = rest.substring(comma + 1);
        }
        parts.add(rest);
        return parts;
    }
}
