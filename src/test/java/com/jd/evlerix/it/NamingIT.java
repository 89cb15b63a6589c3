/*
 * Starts two PlainApp agents under one app name against a shared Backend, then compares the ids
 * each agent logs with each other and with the backend's naming line.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.app.PlainApp;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * App and instance ids come from the config center; one app name gives one app id.
 */
public class NamingIT {

    @Test
    public void twoAgentsOfOneAppShareTheAppIdAndGetTheirOwnInstanceIds() throws Exception {
        try (Backend backend = new Backend();
             AgentProcess first = AgentProcess.start(backend.agentArgs("demo"), PlainApp.class, "-Dplain.sleep=3000");
             AgentProcess second = AgentProcess.start(backend.agentArgs("demo"), PlainApp.class, "-Dplain.sleep=3000")) {
            // Each awaitLine waits up to 30 s for its line, and id() takes the number after appId=
            // or instanceId=.
            int app1 = id(first.awaitLine("Application Id initialized.", 30), "appId");
            int app2 = id(second.awaitLine("Application Id initialized.", 30), "appId");
            int ins1 = id(first.awaitLine("Instance Id initialized.", 30), "instanceId");
            int ins2 = id(second.awaitLine("Instance Id initialized.", 30), "instanceId");
            assertEquals(app1, app2);
            assertTrue(app1 > 0 && ins1 > 0 && ins2 > 0);
            assertNotEquals(ins1, ins2);
            // The backend must log that demo maps to the same id the agents got.
            backend.awaitLine("naming app platform=EVLERIX app=demo -> " + app1, 5);
        }
    }

    /**
     * Finds name=digits in the line, so "appId=12" gives 12; fails with the whole line as the
     * message when there is no match.
     */
    private static int id(String line, String name) {
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(line);
        assertTrue(line, m.find());
        return Integer.parseInt(m.group(1));
    }
}
