package com.jd.evlerix.transport.jmtp.utils;

import java.net.URI;

public class JmtpUrl {
    public static final String SCHEME = "jmtp";
    public static final int DEFAULT_PORT = 20560;

    public static JmtpUrl parse(String urlString) {
        URI uri = URI.create(urlString);
        String scheme = uri.getScheme();
        // The scheme comparison is case-sensitive, and path, query and user info are dropped.
        if (!SCHEME.equals(scheme)) throw new IllegalArgumentException("invalid scheme. url=" + urlString);
        return new JmtpUrl(uri.getHost(), uri.getPort());
    }

    public static JmtpUrl create(String host, int port) {
        return new JmtpUrl(host, port);
    }

    private final String host;
    private final int port;

    private JmtpUrl(String host, int port) {
        this.host = host;
        this.port = (port > 0) ? port : DEFAULT_PORT;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toUrlString() {
        return SCHEME + "://" + host + ":" + port;
    }

    @Override
    public String toString() {
        return toUrlString();
    }
}
