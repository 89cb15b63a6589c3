package com.jd.evlerix.plugin.common.jdbc;

/**
 * What a database span needs to know about the connection a statement runs on. The driver
 * interceptors keep it on the connection object; parts the URL lacks are null.
 */
public class ConnectionInfo {

    /**
     * The JDBC URL without its query part and without any user or password written in it.
     */
    private final String url;

    /**
     * The host list of the URL, e.g. "10.0.0.1:3306,10.0.0.2:3306".
     */
    private final String hosts;

    private final String databaseName;

    private String userName;

    public ConnectionInfo(String url, String hosts, String databaseName) {
        this.url = url;
        this.hosts = hosts;
        this.databaseName = databaseName;
    }

    public String getUrl() {
        return url;
    }

    public String getHosts() {
        return hosts;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUserName() {
        return userName;
    }

    public ConnectionInfo setUserName(String userName) {
        this.userName = userName;
        return this;
    }
}
