package com.jd.evlerix.it.dbpool;

import com.jd.evlerix.it.AgentProcess;
import com.jd.evlerix.it.Backend;
import com.jd.evlerix.it.jdbc.MariaDb;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/**
 * A c3p0, dbcp2, druid or HikariCP pool on MariaDB reaches the collector as four
 * gauges tagged with the pool's URL (without its query), whose values follow the connections
 * borrowed; pools of several kinds, two of each, give one set each.
 */
public class DbPoolIT {

    private static final Pattern GAUGE = Pattern.compile(
            "metric\\{id=\\d+ name=\"java\\.dbpool\\.(\\w+)\" type=4 interval=\\d+ tags=\\[DBURL=([^\\]]+)\\] value=(-?\\d+)\\}");

    private static final int PHASE_SECONDS = 6;

    @BeforeClass
    public static void mariaDb() {
        MariaDb.requireRunning();
    }

    @Test
    public void c3p0() throws Exception {
        checkPools(1, "c3p0");
    }

    @Test
    public void dbcp2() throws Exception {
        checkPools(1, "dbcp2");
    }

    @Test
    public void druid() throws Exception {
        checkPools(1, "druid");
    }

    @Test
    public void hikari() throws Exception {
        checkPools(1, "hikari");
    }

    @Test
    public void twoPoolsOfEachKindGiveOneSetEach() throws Exception {
        checkPools(2, "c3p0", "dbcp2", "druid", "hikari");
    }

    /**
     * Runs PoolApp: pool i of a kind holds i connections, then i + 1; every pool's gauges must show
     * both in that order, with max 5 and available = max - active.
     */
    private static void checkPools(int perKind, String... kinds) throws Exception {
        String classPath = AgentProcess.classPath("c3p0-", "mchange-commons-java-", "commons-dbcp2-", "commons-pool2-",
                "commons-logging-", "druid-", "HikariCP-", "slf4j-api-", "slf4j-simple-", "mysql-connector-java-8.");
        try (Backend backend = new Backend("remote.report.period", "2");
             AgentProcess app = AgentProcess.start(backend.agentArgs("pools"), classPath, PoolApp.class.getName(),
                     "-Dapp.server=" + MariaDb.SERVER, "-Dapp.user=" + MariaDb.USER, "-Dapp.password=" + MariaDb.PASSWORD,
                     "-Dapp.phase=" + PHASE_SECONDS, "-Dapp.pools=" + perKind, "-Dapp.kinds=" + String.join(",", kinds))) {
            assertTrue(app.output(), app.waitFor(120) == 0 && app.output().contains("pool app done"));
            for (String kind : kinds) {
                for (int i = 1; i <= perKind; i++) {
                    String url = MariaDb.SERVER + "evlerix_" + kind + "_" + i;
                    List<String> active = values(backend, "ActiveConnections", url);
                    String seen = kind + " pool " + i + " active=" + active + "\n" + String.join("\n", backend.lines("dbpool"));
                    int before = active.indexOf(String.valueOf(i));
                    assertTrue(seen, before >= 0 && active.lastIndexOf(String.valueOf(i + 1)) > before);
                    assertTrue(seen, values(backend, "MaxPoolSize", url).contains(String.valueOf(PoolApp.MAX)));
                    assertTrue(seen, values(backend, "AvailableConnections", url).contains(String.valueOf(PoolApp.MAX - i - 1)));
                    int borrowed = i + 1;
                    assertTrue(seen, values(backend, "CurrentConnections", url).stream().anyMatch(v -> Integer.parseInt(v) >= borrowed));
                }
            }
        }
    }

    /** The values, in report order, of one gauge of the pool with this URL. */
    private static List<String> values(Backend backend, String gauge, String url) {
        List<String> values = new ArrayList<>();
        for (String line : backend.lines("java\\.dbpool\\.")) {
            Matcher m = GAUGE.matcher(line);
            while (m.find()) {
                if (m.group(1).equals(gauge) && m.group(2).equals(url)) {
                    values.add(m.group(3));
                }
            }
        }
        return values;
    }
}
