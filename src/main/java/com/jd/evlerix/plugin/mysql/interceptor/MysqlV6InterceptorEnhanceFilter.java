/*
 * Decides whether V6 interceptors apply to a class loader: the V6 Clob class must load from it,
 * and when its jar version can be read, that version must start with "6". One eagerly created
 * instance serves all callers.
 */
package com.jd.evlerix.plugin.mysql.interceptor;

import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.utils.JarUtils;

import java.net.URL;
import java.security.CodeSource;

public class MysqlV6InterceptorEnhanceFilter implements InterceptorEnhanceFilter {
    private static final MysqlV6InterceptorEnhanceFilter INSTANCE = new MysqlV6InterceptorEnhanceFilter();
    private static final String CLOB_CLASS = "com.mysql.cj.jdbc.Clob";
    private static final String STATEMENT_CLASS = "com.mysql.cj.jdbc.PreparedStatement";

    public static final MysqlV6InterceptorEnhanceFilter getInstance() {
        return INSTANCE;
    }

    private MysqlV6InterceptorEnhanceFilter() {
    }

    @Override
    public boolean filter(Context context) {
        try {
            // Passing false loads the class without running its static initializers.
            Class clazz = Class.forName(CLOB_CLASS, false, context.getClassLoader());
            CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            URL location = codeSource == null ? null : codeSource.getLocation();
            // A missing code source or location leaves version null here instead of failing.
            String version = location == null ? null : JarUtils.getVersion(location.getPath());
            // A prefix test, so "6.0.6" passes and "5.1.49" fails. With no version known, 8.x
            // drivers have the class above too, so the statement class only 6.x has decides.
            if (version == null) {
                Class.forName(STATEMENT_CLASS, false, context.getClassLoader());
            } else if (!version.startsWith("6")) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            // Covers both lookups, so a loader lacking either class is rejected.
            return false;
        }

        return true;
    }
}
