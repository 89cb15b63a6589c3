/*
 * Decides whether a class loader sees a MySQL 8 driver, and one shared instance serves the filter
 * methods of the v8 interceptors. It loads the driver's Clob class without initializing it and
 * reads the version of the jar that class came from, falling back to a class-presence check when
 * no version is known.
 */
package com.jd.evlerix.plugin.mysql.v8.interceptor;

import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.utils.JarUtils;

import java.net.URL;
import java.security.CodeSource;

public class MysqlV8InterceptorEnhanceFilter implements InterceptorEnhanceFilter {
    /**
     * The private constructor leaves this as the only instance, reached through getInstance.
     */
    private static final MysqlV8InterceptorEnhanceFilter INSTANCE = new MysqlV8InterceptorEnhanceFilter();
    private static final String CLOB_CLASS = "com.mysql.cj.jdbc.Clob";
    private static final String STATEMENT_CLASS = "com.mysql.cj.jdbc.ClientPreparedStatement";

    public static final MysqlV8InterceptorEnhanceFilter getInstance() {
        return INSTANCE;
    }

    private MysqlV8InterceptorEnhanceFilter() {
    }

    @Override
    public boolean filter(Context context) {
        try {
            // Passing false skips the driver's static initializers. A missing class means no
            // driver with this package layout, and the catch returns false.
            Class<?> v8Class = Class.forName(CLOB_CLASS, false, context.getClassLoader());
            CodeSource codeSource = v8Class.getProtectionDomain().getCodeSource();
            URL location = codeSource == null ? null : codeSource.getLocation();
            // If the class has no code source or location, version stays null and the fallback
            // below decides.
            String version = location == null ? null : JarUtils.getVersion(location.getPath());

            // With no version known, 6.x drivers have the class above too, so the statement class
            // only 8.x has decides.
            if (version == null) {
                // If this class is missing too, the exception reaches the catch and the filter
                // returns false.
                Class.forName(STATEMENT_CLASS, false, context.getClassLoader());
            } else if (!version.startsWith("8")) {
                return false;
            }

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
