/*
 * Once an intercepted method returns, a result that is an ExtendedOriginClass gets a
 * ConnectionInfo built from the HostInfo passed as the first argument, so connection details
 * travel with that object. Only the exit hook does work, and the class is enhanced only where the
 * shared MySQL 8 filter accepts the loader.
 */
package com.jd.evlerix.plugin.mysql.v8.interceptor;

import com.jd.evlerix.plugin.common.jdbc.ConnectionInfo;
import com.jd.evlerix.plugin.common.jdbc.URLParsers;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;
import com.mysql.cj.conf.HostInfo;

public class MysqlV8ConnectionCreatorInterceptor implements AroundMethodInterceptor, InterceptorEnhanceFilter {
    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // Results that were not extended have no field to write to and are left alone. The first
        // argument is cast to HostInfo without a check, so the intercepted method must take one in
        // that position.
        if (context.getOriginResult() instanceof ExtendedOriginClass) {
            HostInfo hostInfo = (HostInfo) param.getOriginArgs(0);
            // The database URL supplies the parsed details, and the user name is set on them from
            // the HostInfo.
            ConnectionInfo connectionInfo = URLParsers.parser(hostInfo.getDatabaseUrl()).setUserName(hostInfo.getUser());
            ((ExtendedOriginClass) context.getOriginResult()).setEvleRixField(connectionInfo);
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public boolean filter(Context context) {
        return MysqlV8InterceptorEnhanceFilter.getInstance().filter(context);
    }
}
