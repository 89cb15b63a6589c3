package com.jd.evlerix.it.jdbc;

import com.jd.evlerix.plugin.common.jdbc.ConnectionInfo;
import com.jd.evlerix.plugin.common.jdbc.URLParsers;
import com.jd.evlerix.plugin.mysql.interceptor.MysqlV5InterceptorEnhanceFilter;
import com.jd.evlerix.plugin.mysql.interceptor.MysqlV6InterceptorEnhanceFilter;
import com.jd.evlerix.plugin.mysql.v8.interceptor.MysqlV8InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the MySQL spans rest on: what URLParsers keeps of a JDBC URL, and which driver jars the
 * version gates let through.
 */
public class JdbcRulesIT {

    @Test
    public void urlKeepsHostsAndDatabaseButNoQueryOrCredentials() {
        ConnectionInfo info = URLParsers.parser("jdbc:mysql://app:secret@db1:3306,db2/orders?password=secret&useSSL=false");
        assertEquals("jdbc:mysql://db1:3306,db2/orders", info.getUrl());
        assertEquals("db1:3306,db2", info.getHosts());
        assertEquals("orders", info.getDatabaseName());

        info = URLParsers.parser("jdbc:mysql:loadbalance://(host=db1,port=3307,password=secret),address=(host=db2)(port=3308)/orders");
        assertEquals("jdbc:mysql:loadbalance://db1:3307,db2:3308/orders", info.getUrl());

        info = URLParsers.parser("jdbc:mysql://db1?useSSL=false");
        assertEquals("jdbc:mysql://db1", info.getUrl());
        assertNull(info.getDatabaseName());

        // HostInfo.getDatabaseUrl() of 8.0 can be ""
        assertEquals("", URLParsers.parser("").getUrl());
        assertEquals("", URLParsers.parser(null).getUrl());
    }

    @Test
    public void versionGatesGoByDriverClassesAndJarVersion() throws Exception {
        File v5 = new File("target/mysql-drivers/mysql-connector-java-5.1.49.jar");
        File v6 = new File("target/mysql-drivers/mysql-connector-java-6.0.6.jar");
        File v8 = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(File::new)
                .filter(f -> f.getName().startsWith("mysql-connector-java-8.")).findFirst().get();
        // MySQL's own archive names the jar without a plain "-x.y.z.jar" version
        File v5bin = new File("target/mysql-drivers/bin/mysql-connector-java-5.1.49-bin.jar");
        v5bin.getParentFile().mkdirs();
        Files.copy(v5.toPath(), v5bin.toPath(), StandardCopyOption.REPLACE_EXISTING);

        assertTrue(gate(MysqlV5InterceptorEnhanceFilter.getInstance(), v5));
        assertTrue(gate(MysqlV5InterceptorEnhanceFilter.getInstance(), v5bin));
        assertFalse(gate(MysqlV5InterceptorEnhanceFilter.getInstance(), v6));
        assertFalse(gate(MysqlV5InterceptorEnhanceFilter.getInstance(), v8));

        assertTrue(gate(MysqlV6InterceptorEnhanceFilter.getInstance(), v6));
        assertFalse(gate(MysqlV6InterceptorEnhanceFilter.getInstance(), v5));
        assertFalse(gate(MysqlV6InterceptorEnhanceFilter.getInstance(), v8));

        assertTrue(gate(MysqlV8InterceptorEnhanceFilter.getInstance(), v8));
        assertFalse(gate(MysqlV8InterceptorEnhanceFilter.getInstance(), v6));
        assertFalse(gate(MysqlV8InterceptorEnhanceFilter.getInstance(), v5bin));
    }

    private static boolean gate(InterceptorEnhanceFilter filter, File jar) throws Exception {
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getSystemClassLoader().getParent())) {
            return filter.filter(new InterceptorEnhanceFilter.Context(null, loader));
        }
    }
}
