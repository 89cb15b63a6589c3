/*
 * Part of the stand-in for the agent's backend (config/naming center and collector).
 */
package com.jd.evlerix.stub.server;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.utils.ParamUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The config and naming center over HTTP, answering the GET calls the agent makes:
 * <ul>
 * <li>{@code /naming/app/id?platformName=..&appName=..}: one id per (platform, app) name pair;</li>
 * <li>{@code /naming/ins?ip=..&path=..&appId=..}: a new instance id on every call;</li>
 * <li>{@code /naming/op?op=..&appId=..}: one id per (app id, operation name) pair;</li>
 * <li>{@code /config/{appId}/{version}}: the settings file as {@code key|value|key|value...};</li>
 * <li>{@code /command?name=..&payload=..}: sends a command to every connected agent and answers
 * how many it went to.</li>
 * </ul>
 * Ids are kept in memory for the life of the process. Each answered request prints one line.
 */
public class ConfigCenter {

    /**
     * Where commands typed or requested over HTTP are sent; answers how many agents got one.
     */
    public interface CommandSender {
        int sendCommand(String name, byte[] payload);
    }

    private static final String HOST = "127.0.0.1";

    private final int requestedPort;
    private final Path settingsFile;
    private final PrintStream out;
    private final CommandSender commandSender;

    private final ConcurrentMap<String, Integer> appIds = new ConcurrentHashMap<String, Integer>();
    private final ConcurrentMap<String, Integer> operationIds = new ConcurrentHashMap<String, Integer>();
    private final ConcurrentMap<String, String> operationNames = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextAppId = new AtomicInteger(1);
    private final AtomicInteger nextInstanceId = new AtomicInteger(1);
    private final AtomicInteger nextOperationId = new AtomicInteger(1);

    private HttpServer server;
    private ExecutorService executor;
    private volatile int port = -1;

    /**
     * @param port          the port to listen on at 127.0.0.1; 0 takes any free port
     * @param settingsPath  the java.util.Properties file served by /config, read on each request
     * @param out           where the line per request goes
     * @param commandSender the receiver of /command requests; null answers them with 503
     */
    public ConfigCenter(int port, String settingsPath, PrintStream out, CommandSender commandSender) {
        this.requestedPort = port;
        this.settingsFile = Paths.get(settingsPath);
        this.out = out;
        this.commandSender = commandSender;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("config center already started");
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(HOST, requestedPort), 0);
        httpServer.createContext("/", new Dispatcher());
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "config-center-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        server = httpServer;
        port = httpServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * The port actually bound, or -1 before start().
     */
    public int getPort() {
        return port;
    }

    /**
     * The operation name that /naming/op gave this id for this application, or null.
     */
    public String operationName(int appId, int operationId) {
        return operationNames.get(appId + ":" + operationId);
    }

    private void print(String line) {
        // One request, one line, even when a parameter holds line breaks.
        out.println(line.replace("\r", "\\r").replace("\n", "\\n"));
    }

    private final class Dispatcher implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "only GET is served");
                    return;
                }
                String path = requestPath(exchange.getRequestURI());
                Map<String, String> query = ParamUtils.parseQueryString(exchange.getRequestURI().getRawQuery(), "UTF-8");
                if ("/naming/app/id".equals(path)) {
                    appId(exchange, query);
                } else if ("/naming/ins".equals(path)) {
                    instanceId(exchange, query);
                } else if ("/naming/op".equals(path)) {
                    operationId(exchange, query);
                } else if (path.startsWith("/config/")) {
                    config(exchange, path.substring("/config/".length()));
                } else if ("/command".equals(path)) {
                    command(exchange, query);
                } else {
                    reply(exchange, 404, "unknown path " + path);
                }
            } catch (Exception e) {
                try {
                    reply(exchange, 500, String.valueOf(e));
                } catch (IOException replyFailure) {
                    print("http 500 " + exchange.getRequestURI() + " " + e + " (reply failed: " + replyFailure + ")");
                }
            } finally {
                exchange.close();
            }
        }
    }

    private void appId(HttpExchange exchange, Map<String, String> query) throws IOException {
        String platform = query.get("platformName");
        String app = query.get("appName");
        if (StringUtil.isEmpty(platform) || StringUtil.isEmpty(app)) {
            reply(exchange, 400, "platformName and appName are required");
            return;
        }
        int id = appIds.computeIfAbsent(platform + "\n" + app, k -> nextAppId.getAndIncrement());
        print("naming app platform=" + platform + " app=" + app + " -> " + id);
        reply(exchange, 200, String.valueOf(id));
    }

    private void instanceId(HttpExchange exchange, Map<String, String> query) throws IOException {
        Integer appId = positiveInt(query.get("appId"));
        if (appId == null) {
            reply(exchange, 400, "appId must be a positive integer");
            return;
        }
        // Two agents of one application on one host in one directory are still two instances.
        int id = nextInstanceId.getAndIncrement();
        print("naming ins app=" + appId + " ip=" + query.get("ip") + " path=" + query.get("path") + " -> " + id);
        reply(exchange, 200, String.valueOf(id));
    }

    private void operationId(HttpExchange exchange, Map<String, String> query) throws IOException {
        Integer appId = positiveInt(query.get("appId"));
        String op = query.get("op");
        if (appId == null || StringUtil.isEmpty(op)) {
            reply(exchange, 400, "op and a positive appId are required");
            return;
        }
        int id = operationIds.computeIfAbsent(appId + "\n" + op, k -> {
            int fresh = nextOperationId.getAndIncrement();
            operationNames.put(appId + ":" + fresh, op);
            return fresh;
        });
        print("naming op app=" + appId + " op=" + Collector.quote(op) + " -> " + id);
        reply(exchange, 200, String.valueOf(id));
    }

    private void config(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        Integer appId = parts.length == 2 ? positiveInt(parts[0]) : null;
        Long version = parts.length == 2 ? parseLong(parts[1]) : null;
        if (appId == null || version == null) {
            reply(exchange, 400, "expected /config/{appId}/{version}");
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            settings.load(reader);
        } catch (IOException e) {
            print("config app=" + appId + " version=" + version + " -> cannot read " + settingsFile + ": " + e);
            reply(exchange, 500, "cannot read settings");
            return;
        }
        // The agent splits the body on '|' without escaping, and a pull whose last value is empty
        // fails as a whole, so such entries are left out.
        StringBuilder body = new StringBuilder();
        List<String> skipped = new ArrayList<String>();
        int served = 0;
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(toMap(settings)).entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.isEmpty() || value.isEmpty() || key.contains("|") || value.contains("|")) {
                skipped.add(key);
                continue;
            }
            if (body.length() > 0) {
                body.append('|');
            }
            body.append(key).append('|').append(value);
            served++;
        }
        print("config app=" + appId + " version=" + version + " -> " + served + " keys"
                + (skipped.isEmpty() ? "" : " skipped=" + skipped));
        reply(exchange, 200, body.toString());
    }

    private void command(HttpExchange exchange, Map<String, String> query) throws IOException {
        String name = query.get("name");
        String payload = query.containsKey("payload") ? query.get("payload") : "";
        if (StringUtil.isEmpty(name)) {
            reply(exchange, 400, "name is required");
            return;
        }
        if (commandSender == null) {
            reply(exchange, 503, "no collector");
            return;
        }
        int sent = commandSender.sendCommand(name, payload.getBytes(StandardCharsets.UTF_8));
        print("command name=" + name + " payload=" + Collector.quote(payload) + " -> " + sent);
        reply(exchange, 200, String.valueOf(sent));
    }

    private void reply(HttpExchange exchange, int status, String body) throws IOException {
        if (status != 200) {
            print("http " + status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // -1 announces an empty body; 0 would mean a chunked one.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream stream = exchange.getResponseBody();
            stream.write(bytes);
            stream.flush();
        }
    }

    /**
     * A cfg.center ending in '/' makes the agent ask for "//naming/...", which URI would read as
     * an authority, so the path is taken from the raw target and its slashes are collapsed.
     */
    private static String requestPath(URI uri) {
        String path;
        if (uri.getScheme() != null) {
            path = uri.getRawPath();
        } else {
            String target = uri.toString();
            int end = target.indexOf('?');
            path = end < 0 ? target : target.substring(0, end);
        }
        return path == null ? "/" : path.replaceAll("/{2,}", "/");
    }

    private static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    private static Integer positiveInt(String text) {
        try {
            int value = Integer.parseInt(text);
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
