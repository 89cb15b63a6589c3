/*
 * Gives each key a different set of sources so that one output line shows which source wins. It
 * runs ConfigApp with a properties file on its class path, EVLERIX_* environment values, -D
 * options, agent args and remote settings. It then changes a remote setting, sends
 * RefreshConfiguration with payload "1", and waits for the tracker to print the new value.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.it.config.ConfigApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The sources in their order (a value set in code, agent args, -Devlerix.*, EVLERIX_*,
 * evlerix.properties, naming ids, remote config), typed keys, and trackers told of a change after
 * the settings file changes and a RefreshConfiguration command arrives.
 */
public class ConfigurationIT {

    @Test
    public void sourcesInOrderAndTrackersToldOfARefreshedSetting() throws Exception {
        File dir = Files.createTempDirectory("evlerix-config").toFile();
        File file = new File(dir, "evlerix.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            // The file provides all four keys, so any key that prints "file" was overridden by no
            // other source.
            out.write("k.args=file\nk.prop=file\nk.env=file\nk.file=file\n".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> env = new HashMap<>();
        // k.args and k.prop also have higher sources, so only k.env is expected to print env.
        env.put("EVLERIX_K_ARGS", "env");
        env.put("EVLERIX_K_PROP", "env");
        env.put("EVLERIX_K_ENV", "env");
        // The remote settings carry app.id=999, yet the expected app.id is the naming id, so
        // naming beats the remote config. k.file=remote must lose to the file.
        try (Backend backend = new Backend("k.file", "remote", "app.id", "999", "k.remote", "remote1");
             AgentProcess app = AgentProcess.startWithEnv(env, backend.agentArgs("cfgdemo") + "&k.args=args&k.int=41",
                     AgentProcess.testClassPath() + File.pathSeparator + dir.getPath(), ConfigApp.class.getName(),
                     "-Devlerix.k.args=prop", "-Devlerix.k.prop=prop")) {
            // Keeps only the id after " -> ".
            String appId = backend.awaitLine("naming app platform=EVLERIX app=cfgdemo -> ", 60).replaceAll(".* -> ", "");
            app.awaitLine("tracked k.remote=remote1", 60);
            String output = app.output();
            for (String expected : new String[]{"config k.args=args", "config k.prop=prop", "config k.env=env", "config k.file=file",
                    "config app.id=" + appId, "config k.remote=remote1", "config k.int+1=42", "config set in code k.args=code"}) {
                if (!output.contains(expected)) {
                    throw new AssertionError("missing '" + expected + "':\n" + output);
                }
            }

            backend.awaitLine("^connect app=" + appId + " ", 30);
            // The new value is written to the file before the command, so the refresh can fetch
            // remote2.
            backend.set("k.remote", "remote2");
            backend.server().sendCommand("RefreshConfiguration", "1".getBytes(StandardCharsets.UTF_8));
            backend.awaitLine("command-ack .* name=RefreshConfiguration code=200 ", 30);
            backend.awaitLine("^config app=" + appId + " version=1 ", 5);
            app.awaitLine("tracked k.remote=remote2", 30);
        } finally {
            // Removes the temporary file and directory even when the test fails.
            file.delete();
            dir.delete();
        }
    }
}
