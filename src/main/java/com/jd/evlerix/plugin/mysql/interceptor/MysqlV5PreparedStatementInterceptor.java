/*
 * Reuses the common prepared-statement interceptor, switched on only where the V5 filter accepts
 * the class loader.
 */
package com.jd.evlerix.plugin.mysql.interceptor;

import com.jd.evlerix.plugin.common.jdbc.mysql.PreparedStatementInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;

public class MysqlV5PreparedStatementInterceptor extends PreparedStatementInterceptor implements InterceptorEnhanceFilter {
    @Override
    public boolean filter(Context context) {
        // Same singleton check as the other V5 interceptors.
        return MysqlV5InterceptorEnhanceFilter.getInstance().filter(context);
    }
}
