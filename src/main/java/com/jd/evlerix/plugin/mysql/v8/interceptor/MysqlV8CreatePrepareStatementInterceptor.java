/*
 * Reuses the common prepare-statement interception unchanged and adds only the filter, so it
 * applies only where the shared check finds a MySQL 8 driver.
 */
package com.jd.evlerix.plugin.mysql.v8.interceptor;

import com.jd.evlerix.plugin.common.jdbc.mysql.CreatePrepareStatementInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;

public class MysqlV8CreatePrepareStatementInterceptor extends CreatePrepareStatementInterceptor implements InterceptorEnhanceFilter {

    @Override
    public boolean filter(Context context) {
        return MysqlV8InterceptorEnhanceFilter.getInstance().filter(context);
    }
}
