package com.jd.evlerix.it.inhouse;

import com.jd.evlerix.it.AgentProcess;
import com.jd.evlerix.it.Backend;
import com.jd.evlerix.it.app.PlainApp;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-ins for the in-house libraries (their stand-ins) and the JDOS/JONE
 * environment, each driven by an example program under the agent.
 */
public class InhousePluginsIT {

    private static final String GREETER = Greeter.class.getName();

    /** JSF 1 consumer, codec, provider, async completion and listener spans. */
    @Test
    public void jsf1CallsJoinConsumerAndProviderInOneTrace() throws Exception {
        try (Backend backend = backend(); AgentProcess app = run(backend, Jsf1App.class)) {
            String sync = span(backend, "JsfC@" + GREETER + "#hello");
            span(backend, "JsfP@" + GREETER + "#hello", trace(sync));
            span(backend, "JsfCodec@com.jd.jsf.gd.protocol.JavaSerializationProtocol#decode", trace(sync));
            span(backend, "JsfCodec@com.jd.jsf.gd.protocol.JavaSerializationProtocol#encode", trace(sync));
            String async = span(backend, "JsfC@" + GREETER + "#helloLater");
            span(backend, "JsfP@" + GREETER + "#helloLater", trace(async));
            span(backend, "asyncListener", trace(async));
            // each future resumes its own call: one completion span per async trace
            assertEquals(1, backend.lines(trace(async) + " .*name=\"JsfC@" + GREETER + "#helloLater\"").size());
            assertTrue(app.output(), app.output().contains("listener later jsf"));
        }
    }

    /** JSF 2 through the filters the agent registers with LAF. */
    @Test
    public void jsf2CallsGoThroughTheRegisteredFilters() throws Exception {
        try (Backend backend = backend(); AgentProcess app = run(backend, Jsf2App.class)) {
            String sync = span(backend, "JsfC@" + GREETER + "#hello");
            span(backend, "JsfP@" + GREETER + "#hello", trace(sync));
            String async = span(backend, "JsfC@" + GREETER + "#helloLater");
            span(backend, "JsfP@" + GREETER + "#helloLater", trace(async));
            span(backend, "JsfC@" + GREETER + "#helloLater(FutureCallback)", trace(async));
            Thread.sleep(3000);
            // a sync call has the handler's span only, not also the filter's async one
            assertEquals(1, backend.lines(trace(sync) + " .*name=\"JsfC@" + GREETER + "#hello\"").size());
        }
    }

    /** JIMDB 1 cluster and pipeline, JIMDB 2 sync and async. */
    @Test
    public void jimdbCommandsGiveJimdbSpansWithTheCommandAsAction() throws Exception {
        try (Backend backend = backend(); AgentProcess app = run(backend, JimdbApp.class)) {
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/one\".*@FQON=<ON>#SET, config=cfg1, version=jimdb1.x", 60);
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/one\".*@FQON=<ON>#GET, config=cfg1", 10);
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/one\".*@FQON=<ON>#flushAndReturnAll", 10);
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/two\".*@FQON=<ON>#SET, config=cfg2, version=jimdb2.x", 10);
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/two\".*@FQON=<ON>#GET", 10);
            // the async GET inside a traced method is a node of that method's trace
            String method = span(backend, "CU@asyncGet");
            backend.awaitLine(trace(method) + " .*async=true .*name=\"JimDB@jim://127.0.0.1/two\".*#GET", 10);
            // untraced async commands pending together keep their own client's url
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/three\".*#EXISTS", 10);
            backend.awaitLine("name=\"JimDB@jim://127.0.0.1/two\".*#INCR", 10);
            assertTrue(backend.lines("name=\"JimDB@jim://127.0.0.1/two\".*#EXISTS").isEmpty());
            assertTrue(backend.lines("name=\"JimDB@jim://127.0.0.1/three\".*#INCR").isEmpty());
        }
    }

    /** JMQ producer and listener joined by the message attribute, sync and async; the async callback span. */
    @Test
    public void jmqSendJoinsProducerAndConsumer() throws Exception {
        try (Backend backend = backend(); AgentProcess app = run(backend, JmqApp.class)) {
            String send = span(backend, "JmqP@com.jd.jmq.client.producer.MessageProducer");
            span(backend, "JmqC@" + JmqApp.Listener.class.getName(), trace(send));
            span(backend, "JmqP@jmq.producer.async", trace(send));
            app.awaitLine("received sync evlerix=", 5);
            app.awaitLine("received async evlerix=", 5);
            assertFalse(app.output(), app.output().contains("received sync evlerix=null"));
            assertFalse(app.output(), app.output().contains("received async evlerix=null"));
            assertTrue(app.output(), app.output().contains("sent async"));
        }
    }

    /** Platform, app name and the _AG tag from the JDOS or JONE environment. */
    @Test
    public void jdosAndJoneEnvironmentNameTheApplication() throws Exception {
        Map<String, String> jdos = new HashMap<>();
        jdos.put("deploy_app_name", "jdosapp");
        jdos.put("APP_GROUP", "g1");
        Map<String, String> jone = new HashMap<>();
        jone.put("def_app_name", "joneapp");
        jone.put("def_jone_group_name", "g2");
        try (Backend backend = backend();
             AgentProcess a = AgentProcess.startWithEnv(jdos, backend.agentArgs("x"), AgentProcess.testClassPath(), PlainApp.class.getName(), "-Dplain.sleep=6000");
             AgentProcess b = AgentProcess.startWithEnv(jone, backend.agentArgs("x"), AgentProcess.testClassPath(), PlainApp.class.getName(), "-Dplain.sleep=6000")) {
            backend.awaitLine("naming app platform=JDOS app=jdosapp ", 60);
            backend.awaitLine("naming app platform=JONE app=joneapp ", 60);
            backend.awaitLine("connect " + ids(backend, "jdosapp") + " .*tags=\\{.*_AG=g1", 30);
            backend.awaitLine("connect " + ids(backend, "joneapp") + " .*tags=\\{.*_AG=g2", 30);
        }
    }

    private static Backend backend() throws Exception {
        return new Backend("remote.report.period", "2", "apm.tracing.sampling.window.lower_limit", "100");
    }

    private static AgentProcess run(Backend backend, Class<?> main) throws Exception {
        return AgentProcess.start(backend.agentArgs("inhouse"), AgentProcess.classPath("evlerix-stubs-inhouse-"), main.getName());
    }

    /** The first report line with a span of that name (in that trace, if given). */
    private static String span(Backend backend, String name, String... trace) throws Exception {
        String prefix = trace.length == 0 ? "" : Pattern.quote(trace[0]) + " .*";
        return backend.awaitLine(prefix + "op=\\d+ name=\"" + Pattern.quote(name) + "\"", 60);
    }

    private static String trace(String line) {
        Matcher m = Pattern.compile("trace=\\S+").matcher(line);
        assertTrue(line, m.find());
        return m.group();
    }

    /** "app=<id> ins=<id>" of the application named so. */
    private static String ids(Backend backend, String appName) throws Exception {
        String app = backend.awaitLine("naming app platform=\\w+ app=" + appName + " -> ", 5).replaceAll(".*-> ", "");
        List<String> ins = backend.lines("connect app=" + app + " ins=\\d+");
        return ins.isEmpty() ? "app=" + app + " ins=\\d+" : ins.get(0).replaceAll(".*(app=\\d+ ins=\\d+).*", "$1");
    }
}
