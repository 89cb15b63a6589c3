package com.jd.evlerix.it.jdbc;

import com.jd.evlerix.it.AgentProcess;
import com.jd.evlerix.it.Backend;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With Connector/J 5.1, 6.0 and 8.0 against MariaDB, a PreparedStatement insert and
 * select inside a traced call reach the collector as one MySQL@ span per execution, carrying the
 * URL without its query and the SQL.
 */
public class MysqlIT {

    private static final String SPAN = "name=\"MySQL@jdbc:mysql://127.0.0.1:3306/evlerix\" component=3014:Mysql error=false";

    @BeforeClass
    public static void mariaDb() {
        MariaDb.requireRunning();
    }

    @Test
    public void connectorJ51() throws Exception {
        run(new File("target/mysql-drivers/mysql-connector-java-5.1.49.jar"));
    }

    @Test
    public void connectorJ60() throws Exception {
        run(new File("target/mysql-drivers/mysql-connector-java-6.0.6.jar"));
    }

    @Test
    public void connectorJ80() throws Exception {
        run(null);
    }

    /** Runs MysqlApp with the given driver jar, or the 8.0 jar of the test class path when null. */
    private static void run(File driver) throws Exception {
        String classPath = driver == null ? AgentProcess.classPath("mysql-connector-java-8.")
                : AgentProcess.testClassPath() + File.pathSeparator + driver.getAbsolutePath();
        String row = "row-" + System.nanoTime();
        try (Backend backend = new Backend("remote.report.period", "2");
             AgentProcess app = AgentProcess.start(backend.agentArgs("mysql"), classPath, MysqlApp.class.getName(),
                     "-Dapp.url=" + MariaDb.URL + "?useSSL=false&serverTimezone=UTC", "-Dapp.user=" + MariaDb.USER,
                     "-Dapp.password=" + MariaDb.PASSWORD, "-Dapp.row=" + row)) {
            app.awaitLine("selected 1", 60);
            String trace = backend.awaitLine("report type=1 .*MysqlApp#insertAndSelect", 30);
            assertTrue(trace, trace.contains("spans=4 "));
            // one span per execution, though executeUpdate calls executeLargeUpdate inside
            String[] spans = trace.split(" span\\{");
            assertEquals(trace, 5, spans.length);
            String[][] expected = {
                    {"execute", "CREATE TABLE IF NOT EXISTS items (name VARCHAR(64))"},
                    {"executeUpdate", "INSERT INTO items (name) VALUES (?)"},
                    {"executeQuery", "SELECT COUNT(*) FROM items WHERE name = ?"}};
            for (int i = 0; i < expected.length; i++) {
                String span = spans[i + 2];
                assertTrue(span, span.contains(" upper=1 ") && span.contains(SPAN));
                assertTrue(span, span.contains("@FQON=<ON>#" + expected[i][0] + ","));
                assertTrue(span, span.contains("sql=" + expected[i][1] + ","));
                assertTrue(span, span.contains("dn=evlerix, host=127.0.0.1:3306,"));
                assertTrue(span, span.contains("un=evlerix, url=jdbc:mysql://127.0.0.1:3306/evlerix}"));
            }
            List<String> reports = backend.lines("report type=1 ");
            assertEquals(String.join("\n", reports), 1, reports.size());
        }
    }
}
