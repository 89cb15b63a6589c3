/*
 * Runs after an intercepted request builder's constructor and attaches a RequestContext to that
 * builder's extension field, built from the constructor's first three arguments cast to client,
 * action and request in that order. Es6ActionRequestBuilderGetInterceptor later reads that field
 * back to choose the cluster name, action name and request details for its span.
 */
package com.jd.evlerix.plugin.es.v6x.interceptor;

import com.jd.evlerix.plugin.es.v6x.common.RequestContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.client.ElasticsearchClient;

public class Es6ActionRequestBuilderConstructorInterceptor implements ConstructorInterceptor, ExtendedOriginInterceptor {

    @Override
    public void onConstructed(InterceptorParam.ConstructorInterParam param) {
        ElasticsearchClient client = (ElasticsearchClient) param.getOriginArgs(0);
        Action action = (Action) param.getOriginArgs(1);
        ActionRequest request = (ActionRequest) param.getOriginArgs(2);
        param.getOrigin().setEvleRixField(new RequestContext(client, action, request));
    }

}
