/*
 * Drives the connection gauges DbPoolIT checks. For each kind and index it creates a database,
 * builds a pool capped at MAX and borrows i connections. It waits one phase, borrows one more from
 * every pool, waits again, then closes all connections. Borrowed connections stay open across both
 * phases, so periodic reports see i active, then i + 1.
 */
package com.jd.evlerix.it.dbpool;

import com.alibaba.druid.pool.DruidDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.apache.commons.dbcp2.BasicDataSource;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens n pools of each kind named (c3p0, dbcp2, druid, hikari), each on its own database
 * evlerix_<kind>_<i>, with at most 5 connections. Pool i of a kind holds i borrowed connections;
 * after "phase 2" each holds one more. System properties: app.server (URL without database, ending
 * in '/'), app.user, app.password, app.phase (seconds per phase), app.pools (n), app.kinds
 * (comma-separated).
 */
public class PoolApp {

    /**
     * Shared with DbPoolIT, which expects MaxPoolSize to equal this and AvailableConnections to
     * show MAX - i - 1; with 5, app.pools above 4 would ask pool 5 for 6 connections, more than
     * MAX.
     */
    public static final int MAX = 5;

    public static void main(String[] args) throws Exception {
        String server = System.getProperty("app.server");
        String user = System.getProperty("app.user");
        String password = System.getProperty("app.password");
        // Seconds to milliseconds: app.phase=6 gives 6000 ms per phase; a missing property makes
        // parseLong throw.
        long phaseMillis = Long.parseLong(System.getProperty("app.phase")) * 1000;
        int perKind = Integer.parseInt(System.getProperty("app.pools"));
        List<DataSource> pools = new ArrayList<>();
        List<Connection> borrowed = new ArrayList<>();
        for (String kind : System.getProperty("app.kinds").split(",")) {
            for (int i = 1; i <= perKind; i++) {
                String url = url(server, user, password, kind + "_" + i);
                // Any kind other than c3p0, dbcp2 or druid falls through to HikariCP, so an
                // unknown name still builds a hikari pool.
                DataSource pool = "c3p0".equals(kind) ? c3p0(url, user, password)
                        : "dbcp2".equals(kind) ? dbcp2(url, user, password)
                        : "druid".equals(kind) ? druid(url, user, password) : hikari(url, user, password);
                pools.add(pool);
                // With app.pools=2, pool 1 holds 1 connection and pool 2 holds 2; they stay in
                // borrowed, open, until the end.
                for (int k = 0; k < i; k++) {
                    borrowed.add(pool.getConnection());
                }
            }
        }
        System.out.println("phase 1");
        Thread.sleep(phaseMillis);
        // One more from each pool, so pool i now has i + 1 active, the rise DbPoolIT looks for
        // after phase 1.
        for (DataSource pool : pools) {
            borrowed.add(pool.getConnection());
        }
        System.out.println("phase 2");
        Thread.sleep(phaseMillis);
        for (Connection connection : borrowed) {
            connection.close();
        }
        System.out.println("pool app done");
        // Exits the JVM without closing the pools, so threads they may have started cannot keep it
        // running.
        System.exit(0);
    }

    /** Creates the database evlerix_<name> and gives the URL of it, with a query part. */
    private static String url(String server, String user, String password, String name) throws Exception {
        // Connects with no database selected, because the database to be pooled may not exist yet;
        // IF NOT EXISTS lets reruns reuse it.
        try (Connection connection = DriverManager.getConnection(server + "?useSSL=false", user, password);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS evlerix_" + name);
        }
        // The query part stays on the pool URL; DbPoolIT expects the DBURL tag to be this URL
        // without it.
        return server + "evlerix_" + name + "?useSSL=false";
    }

    private static DataSource c3p0(String url, String user, String password) {
        ComboPooledDataSource pool = new ComboPooledDataSource();
        pool.setMaxPoolSize(MAX);
        pool.setMinPoolSize(1);
        pool.setInitialPoolSize(1);
        pool.setUser(user);
        pool.setPassword(password);
        pool.setJdbcUrl(url);
        return pool;
    }

    private static DataSource dbcp2(String url, String user, String password) {
        BasicDataSource pool = new BasicDataSource();
        pool.setMaxTotal(MAX);
        pool.setUsername(user);
        pool.setPassword(password);
        pool.setUrl(url);
        return pool;
    }

    private static DataSource druid(String url, String user, String password) throws Exception {
        DruidDataSource pool = new DruidDataSource();
        pool.setMaxActive(MAX);
        pool.setUsername(user);
        pool.setPassword(password);
        pool.setUrl(url);
        pool.init();
        return pool;
    }

    private static DataSource hikari(String url, String user, String password) {
        HikariConfig config = new HikariConfig();
        config.setMaximumPoolSize(MAX);
        config.setUsername(user);
        config.setPassword(password);
        config.setJdbcUrl(url);
        return new HikariDataSource(config);
    }
}
