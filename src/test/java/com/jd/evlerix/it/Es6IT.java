package com.jd.evlerix.it;

import com.jd.evlerix.it.es.EsSearchApp;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Elasticsearch 6.8 transport client with no reachable node gives Es@cluster spans
 * marked as errors, and a call the proxy interceptor can't trace leaves the caller's span alone.
 */
public class Es6IT {

    private static final Pattern SPAN = Pattern.compile("span\\{[^{}]*name=\"([^\"]*)\"[^{}]*error=(\\w+)[^{}]*tags=\\{([^}]*)}");

    @Test
    public void searchWithNoNodeGivesErroneousEsSpans() throws Exception {
        String cp = AgentProcess.classPath("elasticsearch-", "transport-", "lucene-", "netty-", "jackson-", "hppc-",
                "joda-time-", "log4j-api-", "t-digest-", "HdrHistogram-", "lang-mustache-", "parent-join-", "percolator-",
                "rank-eval-", "reindex-", "jopt-simple-", "snakeyaml-", "httpc", "httpasyncclient-", "commons-logging-",
                "commons-codec-");
        try (Backend backend = new Backend("apm.tracing.sampling", "1");
             AgentProcess app = AgentProcess.start(backend.agentArgs("es-demo"), cp, EsSearchApp.class.getName())) {
            app.awaitLine("search failed: org.elasticsearch.client.transport.NoNodeAvailableException", 60);
            app.awaitLine("es app done", 30);

            // The builder's get() and the transport proxy's execute() each give one span.
            String search = backend.awaitLine("report type=1 .*name=\"CU@es-search\"", 30);
            Matcher m = SPAN.matcher(search);
            int esSpans = 0;
            while (m.find()) {
                if (m.group(1).equals("Es@demo-cluster")) {
                    assertTrue(search, m.group(2).equals("true") && m.group(3).contains("@FQON=<ON>/indices:data/read/search")
                            && m.group(3).contains("cn=demo-cluster") && m.group(3).contains("indices=[orders, users]"));
                    esSpans++;
                }
            }
            assertTrue(search, esSpans == 2 && search.contains("logs={ex=None of the configured nodes are available"));

            // The proxy interceptor failed before its span: the caller's span stays open, unmarked.
            String noAction = backend.awaitLine("report type=1 .*name=\"CU@es-no-action\"", 30);
            m = SPAN.matcher(noAction);
            assertTrue(noAction, m.find() && m.group(1).equals("CU@es-no-action"));
            assertFalse(noAction, Boolean.parseBoolean(m.group(2)));
            assertTrue(noAction, Pattern.compile("upper=1 op=\\d+ name=\"CU@es-search\"").matcher(noAction).find());
        }
    }
}
