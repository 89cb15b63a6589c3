/*
 * Base for the 4.x intercept points: it binds each one by class name to
 * HttpClientExecuteInterceptor as an instance-method interception and leaves methodMatcher to
 * subclasses.
 */
package com.jd.evlerix.plugin.apache.httpclient.v4;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;

public abstract class HttpClientExecuteInterceptPoint implements InterceptPoint {

    @Override
    public String interceptor() {
        return "com.jd.evlerix.plugin.apache.httpclient.v4.HttpClientExecuteInterceptor";
    }

    @Override
    public InterceptPointType interceptPointType() {
        return InterceptPointType.INSTANCE_METHOD;
    }
}
