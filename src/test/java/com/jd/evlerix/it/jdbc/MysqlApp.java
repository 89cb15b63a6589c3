package com.jd.evlerix.it.jdbc;

import com.jd.evlerix.profiler.sdk.trace.PFTracing;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Runs a PreparedStatement insert and select inside a traced call with whichever MySQL driver is
 * on its class path. System properties: app.url, app.user, app.password, app.row (the name inserted).
 */
public class MysqlApp {

    public static void main(String[] args) throws Exception {
        new MysqlApp().insertAndSelect(System.getProperty("app.url"), System.getProperty("app.user"),
                System.getProperty("app.password"), System.getProperty("app.row"));
        // time for the trace to reach the collector
        Thread.sleep(8000);
        System.out.println("mysql app done");
    }

    @PFTracing
    public void insertAndSelect(String url, String user, String password, String name) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            try (PreparedStatement create = connection.prepareStatement("CREATE TABLE IF NOT EXISTS items (name VARCHAR(64))")) {
                create.execute();
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO items (name) VALUES (?)")) {
                insert.setString(1, name);
                System.out.println("inserted " + insert.executeUpdate());
            }
            try (PreparedStatement select = connection.prepareStatement("SELECT COUNT(*) FROM items WHERE name = ?")) {
                select.setString(1, name);
                try (ResultSet rows = select.executeQuery()) {
                    rows.next();
                    System.out.println("selected " + rows.getInt(1));
                }
            }
        }
    }
}
