/*
 * Reuses the common prepare-statement creation interceptor, switched on only for class loaders the
 * V6 filter accepts.
 */
package com.jd.evlerix.plugin.mysql.interceptor;

import com.jd.evlerix.plugin.common.jdbc.mysql.CreatePrepareStatementInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;

public class MysqlV6CreatePrepareStatementInterceptor extends CreatePrepareStatementInterceptor implements InterceptorEnhanceFilter{
    @Override
    public boolean filter(Context context) {
        // Shares the V6 rule with its sibling interceptors.
        return MysqlV6InterceptorEnhanceFilter.getInstance().filter(context);
    }
}
