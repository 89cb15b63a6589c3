package com.jd.evlerix.plugin.common.dbpool;

import com.jd.evlerix.profiler.common.util.KeyHolder;

/**
 * Metric keys of the connection pool gauges, shared by the c3p0, dbcp2, druid and HikariCP
 * plug-ins; each pool tells its gauges apart by the DBURL tag.
 */
public enum DbPoolKeyHolders implements KeyHolder<String> {

    MAX_POOL_SIZE("java.dbpool.MaxPoolSize"),
    ACTIVE_CONNECTIONS("java.dbpool.ActiveConnections"),
    CURRENT_CONNECTIONS("java.dbpool.CurrentConnections"),
    AVAILABLE_CONNECTIONS("java.dbpool.AvailableConnections");

    private final String key;

    private DbPoolKeyHolders(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
