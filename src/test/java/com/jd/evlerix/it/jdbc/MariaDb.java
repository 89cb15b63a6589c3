package com.jd.evlerix.it.jdbc;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The MariaDB server the MySQL and pool tests use, as .ci/mariadb.sh sets it up: TCP
 * 127.0.0.1:3306, database evlerix, user and password evlerix.
 */
public final class MariaDb {

    public static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    public static final String URL = SERVER + "evlerix";
    public static final String USER = "evlerix";
    public static final String PASSWORD = "evlerix";

    private MariaDb() {
    }

    /** Fails the test when nothing answers on 127.0.0.1:3306. */
    public static void requireRunning() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 3000);
        } catch (Exception e) {
            throw new AssertionError("MariaDB is not reachable on 127.0.0.1:3306; start it with `sudo bash .ci/mariadb.sh`", e);
        }
    }
}
