package com.jd.evlerix.plugin.common.jdbc.mysql;

import com.jd.evlerix.plugin.common.jdbc.ConnectionInfo;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorParam;

/**
 * Hooked on the connection's prepareStatement(String sql, ...): hands the connection's
 * ConnectionInfo and the SQL to the statement it returns, where PreparedStatementInterceptor reads
 * them.
 */
public class CreatePrepareStatementInterceptor implements AroundMethodInterceptor, ExtendedOriginInterceptor {

    @Override
    public void onMethodEnter(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    @Override
    public void onMethodExit(InterceptorParam.MethodInterParam param, InterceptorContext context) {
        // A null result, or a statement class without the extra field, is left untouched.
        Object statement = context.getOriginResult();
        if (statement instanceof ExtendedOriginClass) {
            // The connection's field is null when the connection was not created through a traced
            // driver call.
            Object connectionField = param.getExtendedOrigin().getEvleRixField();
            ConnectionInfo connectionInfo = connectionField instanceof ConnectionInfo ? (ConnectionInfo) connectionField : null;
            Object sql = param.getOriginArgs(0);
            ((ExtendedOriginClass) statement).setEvleRixField(new StatementInfo(connectionInfo, (String) sql));
        }
    }

    @Override
    public void onException(InterceptorParam.MethodInterParam param, InterceptorContext context) {

    }

    /**
     * The field value of a prepared statement: its connection's details (may be null) and its SQL.
     */
    static final class StatementInfo {
        private final ConnectionInfo connectionInfo;
        private final String sql;

        StatementInfo(ConnectionInfo connectionInfo, String sql) {
            this.connectionInfo = connectionInfo;
            this.sql = sql;
        }

        ConnectionInfo getConnectionInfo() {
            return connectionInfo;
        }

        String getSql() {
            return sql;
        }
    }
}
