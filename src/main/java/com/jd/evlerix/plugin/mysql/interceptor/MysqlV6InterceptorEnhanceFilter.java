package com.jd.evlerix.plugin.mysql.interceptor;

import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.utils.JarUtils;

public class MysqlV6InterceptorEnhanceFilter implements InterceptorEnhanceFilter {
    private static final MysqlV6InterceptorEnhanceFilter INSTANCE = new MysqlV6InterceptorEnhanceFilter();
    /**
     * Probing this class means the version check reads the jar the driver was actually loaded
     * from.
     */
    private static final String CLOB_CLASS = "com.mysql.cj.jdbc.Clob";

    public static final MysqlV6InterceptorEnhanceFilter getInstance() {
        return INSTANCE;
    }

    private MysqlV6InterceptorEnhanceFilter() {
    }

    @Override
    public boolean filter(Context context) {
        try {
            Class clazz = Class.forName(CLOB_CLASS, false, context.getClassLoader());
            String codeSourcePath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();

            String version = JarUtils.getVersion(codeSourcePath);
            // A prefix test, so "6.0.6" passes and "5.1.49" fails.
            if (!version.startsWith("6")) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }
}
