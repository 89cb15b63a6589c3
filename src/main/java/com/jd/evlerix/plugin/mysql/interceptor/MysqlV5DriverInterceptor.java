/*
 * When the intercepted call returns, this takes the call's first argument as a URL string and its
 * second as Properties. It parses the URL into a ConnectionInfo, adds the user name and attaches
 * the result to the returned object. Only the exit hook does work; the enter and exception hooks
 * are empty.
 */
package com.jd.evlerix.plugin.mysql.interceptor;

import com.jd.evlerix.plugin.common.jdbc.ConnectionInfo;
import com.jd.evlerix.plugin.common.jdbc.URLParsers;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

import java.util.Properties;

public class MysqlV5DriverInterceptor implements AroundMethodInterceptor, InterceptorEnhanceFilter {

    @Override public void onMethodEnter(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {

    }

    @Override public void onMethodExit(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {
        Object originResult = interceptorContext.getOriginResult();
        // A null result, or one not enhanced to carry the extra field, is left alone.
        if (originResult instanceof ExtendedOriginClass) {
            String url = (String) methodInterParam.getOriginArgs()[0];
            Properties info = (Properties) methodInterParam.getOriginArgs()[1];
            // Yields null when the properties hold no "user" entry, and that null becomes the user
            // name.
            String username = info.getProperty("user");
            ConnectionInfo ci = URLParsers.parser(url);
            ci.setUserName(username);
            ((ExtendedOriginClass) originResult).setEvleRixField(ci);
        }
    }

    @Override public void onException(InterceptorParam.MethodInterParam methodInterParam, InterceptorContext interceptorContext) {

    }

    @Override public boolean filter(Context context) {
        // Same V5 check as the other V5 interceptors.
        return MysqlV5InterceptorEnhanceFilter.getInstance().filter(context);
    }
}
