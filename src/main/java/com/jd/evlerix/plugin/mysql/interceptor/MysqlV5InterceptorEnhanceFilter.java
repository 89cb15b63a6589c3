package com.jd.evlerix.plugin.mysql.interceptor;

import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.utils.JarUtils;

import java.net.URL;
import java.security.CodeSource;

/**
 * Singleton shared by every version 5 interceptor, so all of them agree on whether the driver
 * matches.
 */
public class MysqlV5InterceptorEnhanceFilter implements InterceptorEnhanceFilter {
    private static final MysqlV5InterceptorEnhanceFilter INSTANCE = new MysqlV5InterceptorEnhanceFilter();
    private static final String CLOB_CLASS = "com.mysql.jdbc.Clob";

    public static final MysqlV5InterceptorEnhanceFilter getInstance() {
        return INSTANCE;
    }

    private MysqlV5InterceptorEnhanceFilter() {
    }

    @Override
    public boolean filter(Context context) {
        try {
            // Passing false loads the class without initializing it, so the probe runs no driver
            // static code. A missing class means no driver matches.
            Class clazz = Class.forName(CLOB_CLASS, false, context.getClassLoader());
            CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            URL location = codeSource == null ? null : codeSource.getLocation();
            String version = location == null ? null : JarUtils.getVersion(location.getPath());
            // A prefix test, so "5.1.49" passes and "8.0.33" fails. With no version known (a jar
            // name like "-5.1.49-bin.jar", a classes directory, no code source) the class above,
            // which only 5.x drivers have, decides alone.
            if (version != null && !version.startsWith("5")) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }
}
