/*
 * Supplies CPU count, host name and app name for a process whose def_app_name environment variable
 * is non-empty, overriding OperationSystemServiceImpl from the file /etc/config_info. initialize
 * reads that file once and tries the JDOS2 "Cpu" pattern first; only when it does not match does
 * it count the comma-separated entries of the JDOS1 "Cpuset" value. Each getter returns the value
 * cached in its field, and when that field is still null it asks the superclass or environment and
 * caches that answer.
 */
package com.jd.evlerix.plugin.jone;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.service.Optional;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.OperationSystemServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoneOperationSystemService extends OperationSystemServiceImpl implements Optional {


    /**
     * Captures the quoted Cpuset value after one or two separator characters, e.g. "Cpuset":
     * "0,1,2,3" captures 0,1,2,3.
     */
    private final static Pattern JDOS1_CPU_PATTERN = Pattern.compile("\"Cpuset\"(?:.{1,2})\"([^\"]+)\"");
    /**
     * Captures an unquoted digit run after one or two non-digit, non-quote characters, e.g. "Cpu":
     * 8 captures 8.
     */
    private final static Pattern JDOS2_CPU_PATTERN = Pattern.compile("\"Cpu\"(?:[^\\d\"]{1,2})(\\d{1,})");
    private final static Pattern JDOS2_HOSTNAME_PATTERN = Pattern.compile("\"hostname\"(?:.{1,2})\"([^\"]+)\"");
    /**
     * Null means not yet known; each field is filled by initialize or on the first getter call and
     * then reused.
     */
    private Integer cpu;
    private String hostName;
    private String appName;

    @Override
    public void initialize(ProfilerContext profilerContext) {
        String configContent = readJdosConfig();
        // A missing, unreadable or empty file leaves every field null, so the getters fall back to
        // the superclass.
        if (configContent == null || configContent.equals("")) {
            return;
        }
        Matcher matcher;
        if ((matcher = JDOS2_CPU_PATTERN.matcher(configContent)).find()) {
            try {
                // The pattern admits only digits, so this throws only on overflow, e.g.
                // 9999999999, which stores -1; getCpuProcessors then returns -1 without asking the
                // superclass.
                cpu = Integer.valueOf(matcher.group(1));
            } catch (Exception e) {
                cpu = -1;
            }
            // The host name is read only when the JDOS2 CPU pattern matched; the JDOS1 branch
            // leaves it to the superclass.
            if ((matcher = JDOS2_HOSTNAME_PATTERN.matcher(configContent)).find()) {
                hostName = matcher.group(1);
            }
        } else if ((matcher = JDOS1_CPU_PATTERN.matcher(configContent)).find()) {
            // Counts list entries, e.g. "0,1,2,3" splits into four parts and gives 4.
            cpu = matcher.group(1).split(",").length;
        }
    }

    @Override
    public boolean available() {
        return !StringUtil.isEmpty(System.getenv("def_app_name"));
    }

    @Override
    public int getCpuProcessors() {
        if (cpu != null) {
            return cpu;
        }
        // The assignment both caches and returns the superclass value, so later calls skip the
        // lookup.
        return cpu = super.getCpuProcessors();
    }

    @Override
    public String getAppName() {
        if (appName != null) {
            return appName;
        }
        // If the variable is unset, appName stays null and the environment is read again on the
        // next call.
        return appName = System.getenv("def_app_name");
    }

    @Override
    public String getPlatformName() {
        return "JONE";
    }

    @Override
    public String getHostName() {
        if (hostName != null) {

            return hostName;
        }
        return hostName = super.getHostName();
    }

    private String readJdosConfig() {
        // Lines are appended without separators, so the patterns match against the file as one
        // joined line.
        StringBuffer sb = new StringBuffer();
        File file = new File("/etc/config_info");
        if (file.exists() && !file.isDirectory()) {
            FileReader reader = null;
            BufferedReader br = null;
            try {
                reader = new FileReader(file);
                br = new BufferedReader(reader);
                String str = null;
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
            } catch (Exception e) {
                // Any read failure discards the partial content, so the caller sees an empty
                // string.
                sb = new StringBuffer();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                if (br != null)
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
            }

            return sb.toString();
        }
        return sb.toString();
    }

    @Override
    public int priorityOrder() {
        return -1;
    }
}
