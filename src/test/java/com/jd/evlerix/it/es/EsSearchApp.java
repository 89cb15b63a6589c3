/*
 * Runs two methods traced under PFTracing against a transport client given only a cluster name and
 * no transport address. search queries two indices; noAction first calls execute with a null
 * action, then search, so its trace holds both the failed call and a nested search. Every failure
 * is caught and printed with its exception class, so the program still reaches "es app done".
 */
package com.jd.evlerix.it.es;

import com.jd.evlerix.profiler.sdk.trace.PFTracing;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * Searches an index with the Elasticsearch 6 transport client inside traced calls; no node is
 * reachable, so each search fails.
 */
public class EsSearchApp {

    private final TransportClient client;

    EsSearchApp(TransportClient client) {
        this.client = client;
    }

    @PFTracing(name = "es-search")
    public void search() {
        try {
            // get waits for the result, so the failure is thrown here and caught below rather than
            // passed to a listener.
            client.prepareSearch("orders", "users").get();
        } catch (Exception e) {
            System.out.println("search failed: " + e.getClass().getName());
        }
    }

    /** A call the transport proxy's interceptor can't name (no action), then a plain search. */
    @PFTracing(name = "es-no-action")
    public void noAction() {
        try {
            // The null action is cast to SearchAction only to pick the overload; the listener
            // ignores both outcomes.
            client.execute((SearchAction) null, new SearchRequest("orders"), ActionListener.wrap(r -> { }, e -> { }));
        } catch (Exception e) {
            System.out.println("no-action call failed: " + e.getClass().getName());
        }
        search();
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.builder().put("cluster.name", "demo-cluster").build();
        try (TransportClient client = new PreBuiltTransportClient(settings)) {
            EsSearchApp app = new EsSearchApp(client);
            app.search();
            app.noAction();
            System.out.println("es app done");
            // Keeps the client open and the process alive for 30 seconds after the calls, leaving
            // time for reports to go out.
            Thread.sleep(30000);
        }
    }
}
