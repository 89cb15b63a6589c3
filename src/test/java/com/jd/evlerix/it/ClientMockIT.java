/*
 * Starts the client mock with only the agent jar on its class path and the config center passed as
 * -Devlerix.cfg.center. Its appId and instanceId are read from its log, and the test then checks
 * that the backend named and connected that same app.
 */
package com.jd.evlerix.it;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/**
 * EvlerixClientMock, started as the README says, boots as bigmesh against the config center
 * given by a setting, gets its ids and keeps running.
 */
public class ClientMockIT {

    @Test
    public void bootsAsBigmeshWithIdsFromTheConfigCenterAndKeepsRunning() throws Exception {
        try (Backend backend = new Backend();
             AgentProcess mock = AgentProcess.start(null, AgentProcess.AGENT_JAR, "com.jd.tig.bigmesh.evlerix.client.EvlerixClientMock",
                     "-Devlerix.cfg.center=" + backend.configCenterUrl())) {
            int appId = id(mock.awaitLine("Application Id initialized.", 60), "appId");
            int instanceId = id(mock.awaitLine("Instance Id initialized.", 30), "instanceId");
            // The '$' anchor keeps appId 12 from matching a line that ends in 123.
            backend.awaitLine("naming app platform=EVLERIX app=bigmesh -> " + appId + "$", 5);
            // The trailing space similarly ties the line to this exact instance id.
            backend.awaitLine("^connect app=" + appId + " ins=" + instanceId + " ", 30);
            assertTrue(mock.output(), mock.isAlive());
        }
    }

    private static int id(String line, String name) {
        // Takes the first "name=<digits>" in the line; failing to find one fails the test with the
        // line as the message.
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(line);
        assertTrue(line, m.find());
        return Integer.parseInt(m.group(1));
    }
}
