/*
 * Traces HttpClient 4.x doExecute calls, taking the target HttpHost and HttpRequest from the first
 * two arguments. Entry builds a span name from the host, masking IP addresses as <IP>. With detail
 * collection on, it tags method, path, @FQON and @IP and adds a propagation carrier header to the
 * request. onException logs the throwable on the current span. onMethodExit reads the returned
 * HttpResponse to tag its status, flags 400 or more as an error, and always finishes the span. The
 * InterceptorContext trace flag, cleared whenever entry creates no span, makes the later hooks
 * skip.
 */
package com.jd.evlerix.plugin.apache.httpclient.v4;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.common.protocol.ContextCarrier;
import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.context.ContextManager;
import com.jd.evlerix.profiler.tracer.context.TracingSpan;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.SnapshotProcessor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.TracePathSnapshotProcessor;
import com.jd.evlerix.profiler.utils.UriUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;

public class HttpClientExecuteInterceptor implements AroundMethodInterceptor,AdvancedSnapshotPolicy, ProfilerContextAware,
        MetricTagResource {
	
	private static final BuiltInComponent COMPONENT = BuiltInComponent.APACHE_HTTPCLIENT;

	private ProfilerContext profilerContext;

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // These are doExecute's first two arguments; if either is null, tracing is turned off
        // before any span exists.
        HttpHost targetHost = (HttpHost) param.getOriginArgs(0);
        HttpRequest request = (HttpRequest) param.getOriginArgs(1);
        if(targetHost == null || request == null) {
            context.setTrace(false);
            return;
        }
        TracingSpan span = null;
        try {
            RequestLine requestLine = request.getRequestLine();
            // Path and query come from the request-line URI, while scheme, host and port come from
            // targetHost. An unparsable URI makes URI.create throw before createSpan, so the
            // finally block turns tracing off and the exception leaves the hook.
            URI uri = URI.create(requestLine.getUri());
            String method = requestLine.getMethod();
            String targetHostName = targetHost.getHostName();
            boolean hostIsIpAddress = UriUtils.isIpAddress(targetHostName);
            if (hostIsIpAddress) {
            	// operationName的格式 httpclient[GET]http://<IP>:7001
            	StringBuilder operationName = new StringBuilder(COMPONENT.namePrefix())
            			.append("[").append(method).append("]")
            			.append(targetHost.getSchemeName()).append("://")
            			.append("<IP>");
            	int port = targetHost.getPort();
    			if (port > 1) {
            		operationName.append(':').append(port);
            	}
            	span = ContextManager.createSpan(operationName.toString(), COMPONENT);
            } else {
            	span = ContextManager.createSpan(COMPONENT.namePrefix()+"["+method+"]"+targetHost.toURI(), COMPONENT);
            }
            if(ContextManager.isCollectDetail()) {
            	span.tag("method", method);
				span.tag("path", uri.getRawPath());
				
				// getQuery returns the decoded query, so path /s with query q=a%20b yields
				// <ON>/s?q=a b.
				StringBuilder fqon = new StringBuilder("<ON>");
				fqon.append(uri.getRawPath());
				// 这里添加queryString, 为了httpclient指定查询条件
				String queryString = uri.getQuery();
				if(!StringUtil.isEmpty(queryString)) {
					fqon.append("?").append(queryString);
				}
				span.tag("@FQON", fqon.toString());
				
				if(hostIsIpAddress) {
					span.tag("@IP", targetHostName);
				}
				// 创建contextCarrier,并且设置到header
				ContextCarrier carrier = new ContextCarrier();
				// The carrier header goes onto the outgoing request before it runs, and only when
				// inject succeeds.
				if(ContextManager.inject(carrier)) {
					request.addHeader("evlerix", carrier.encode2Base64Str());
				}
            }
        } finally {
            // A null span means entry failed, so tracing is turned off and the exit and exception
            // hooks skip.
            if(span == null) {
                context.setTrace(false);
            }
        }
    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if(!context.isTrace()) {
            return;
        }
        try {
			if (!ContextManager.isCollectDetail()) {
				return;
			}
			// Each early return still reaches the finally block, so the span is finished even
			// without detail, a response or a status line.
			HttpResponse response = (HttpResponse)context.getOriginResult();
			if(response == null){
				return;
			}
			StatusLine responseStatusLine = response.getStatusLine();
			if (responseStatusLine != null) {
				// For example, 404 is tagged code 404 and logs status_code=404 as an error, while
				// 301 is only tagged.
				int statusCode = responseStatusLine.getStatusCode();
				TracingSpan span = ContextManager.currentSpan();
				span.tag("code", String.valueOf(statusCode));
				// 小于 400 200、301等，4xx：客户端请求错误 5xx：服务器错误
				if (statusCode >= 400) {
					String stateCodeStr = Integer.toString(statusCode);
					span.error().log("ex", "status_code=" + stateCodeStr);
				}
			}
		} finally {
			//onMethodExit的Finally使用，保证正常结束当前Span
			ContextManager.finishCurrentSpan();
		}
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        if(!context.isTrace()) {
            return;
        }
        // Logs the exception only; onMethodExit finishes the span.
        if (ContextManager.isCollectDetail()) {
			//logged throwable of the method.
			ContextManager.currentSpan().error().log("ex", context.getException());
		}
    }

	@Override
	public List<SnapshotProcessor> snapshotProcessors() {
		return Collections.singletonList(TracePathSnapshotProcessor.FACTORY.create(profilerContext));
	}

	@Override
	public void setProfilerContext(ProfilerContext profilerContext) {
		this.profilerContext = profilerContext;
	}

	@Override
	public Pair[] getMetricTags() {
		return COMPONENT.getMetricTags();
	}
}
