/*
 * Holds, in final fields, the client, action and request captured when a request builder is
 * constructed, so a later interceptor on the same builder can read them back to name and tag its
 * tracing span.
 */
package com.jd.evlerix.plugin.es.v6x.common;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.client.ElasticsearchClient;

public class RequestContext {

    private final ElasticsearchClient client;
    private final Action action;
    private final ActionRequest request;

    public RequestContext(ElasticsearchClient client, Action action, ActionRequest request) {
        this.client = client;
        this.action = action;
        this.request = request;
    }

    public ElasticsearchClient getClient() {
        return client;
    }

    public Action getAction() {
        return action;
    }

    public ActionRequest getRequest() {
        return request;
    }
}
