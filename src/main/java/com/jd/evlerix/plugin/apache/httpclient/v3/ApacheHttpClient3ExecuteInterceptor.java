/*
 * Traces a call whose second argument is a Commons HttpClient 3 HttpMethod. On entry it opens a
 * span named from the method, scheme, host and port. With detail collection on, it tags the
 * request and writes a propagation carrier into a request header. onException logs the throwable
 * on the current span. onMethodExit tags the status code and finishes the span in a finally block.
 * The InterceptorContext trace flag links the three hooks: entry clears it whenever no span was
 * created, and the other two hooks then return at once.
 */
package com.jd.evlerix.plugin.apache.httpclient.v3;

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

import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

public class ApacheHttpClient3ExecuteInterceptor implements AroundMethodInterceptor,AdvancedSnapshotPolicy, ProfilerContextAware,
		MetricTagResource {
	
	/**
	 * Supplies the name prefix that starts each operation name and the tags that getMetricTags
	 * returns.
	 */
	private static final BuiltInComponent COMPONENT = BuiltInComponent.APACHE_HTTPCLIENT;

	/**
	 * Set through setProfilerContext and used only by snapshotProcessors; it is null until that
	 * call.
	 */
	private ProfilerContext profilerContext;

	@Override
	public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {
		// The HttpMethod is the call's second argument; a null one turns tracing off before any
		// span exists.
		HttpMethod httpMethod = (HttpMethod) param.getOriginArgs(1);
		if(httpMethod == null) {
			context.setTrace(false);
			return;
		}
		TracingSpan span = null;
        try {
            URI uri= httpMethod.getURI();
            String method = httpMethod.getName();
            String targetHostName =uri.getHost();
            // operationName的格式 httpclient[GET]http://<IP>:7001
            StringBuilder operationName = new StringBuilder(COMPONENT.namePrefix())
            		.append("[").append(method).append("]")
            		.append(uri.getScheme()).append("://");
            // IP hosts are written as <IP>, so calls to different addresses share one operation
            // name; the real address goes to the @IP tag instead.
            boolean hostIsIpAddress = UriUtils.isIpAddress(targetHostName);
            if (hostIsIpAddress) {
            	operationName.append("<IP>");
            } else {
            	operationName.append(uri.getHost());
            }
            int port = uri.getPort();
			if (port > 1) {
            	operationName.append(':').append(port);
            }
			span = ContextManager.createSpan(operationName.toString(), COMPONENT);
            if(ContextManager.isCollectDetail()) {
            	span.tag("method", method);
            	span.tag("path", uri.getPath());
            	
            	// @FQON is <ON> plus the raw path, plus ?query when the query is non-empty, e.g.
            	// path /a/b with query x=1 gives <ON>/a/b?x=1.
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
				// The header is added only when inject fills the carrier, and it is set before the
				// request is sent.
				if(ContextManager.inject(carrier)) {
					httpMethod.addRequestHeader("evlerix", carrier.encode2Base64Str());
				}
            }
       } catch(URIException e) {
           // IGNORE
           return;
       } finally {
           // Any exit without a span, including a URIException thrown before createSpan, disables
           // tracing. A URIException after createSpan leaves tracing on, so onMethodExit still
           // finishes that span.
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
			if(ContextManager.isCollectDetail()) {
				TracingSpan span = ContextManager.currentSpan();
				int statusCode;
				// A span already in error is tagged code -1 without reading the status. Otherwise
				// 400 or more marks an error, e.g. 503 logs status_code=503 and tags code 503.
				if(span.hasError()) {
					// 上一个interceptor有异常,跳过,若返回的状态码为错误吗,上报到pfinder,异常可以通过获取值为-1的状态吗查询到
					// span已经设置了error信息，无需在处理
					statusCode = -1;
				} else {
					HttpMethod httpMethod = (HttpMethod) param.getOriginArgs(1);
					statusCode = httpMethod.getStatusCode();
					if (statusCode >= 400) {
						String stateCodeStr = Integer.toString(statusCode);
						span.error().log("ex", "status_code=" + stateCodeStr);
					}
				}
				span.tag("code", String.valueOf(statusCode));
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
		// Only logs here; the span stays open for onMethodExit to finish.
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
	public Pair<String, String>[] getMetricTags() {
		return COMPONENT.getMetricTags();
	}
}
