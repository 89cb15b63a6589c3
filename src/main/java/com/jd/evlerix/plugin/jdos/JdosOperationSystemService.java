/*
 * Supplies operating system facts for the JDOS platform and is enabled only when the
 * deploy_app_name environment variable is non-empty. initialize reads /etc/config_info and takes
 * the CPU count and host name from it. If that content is empty, it uses the HOSTNAME and JDOS_CPU
 * environment variables instead. The getters return the cached field and fall back to the parent
 * implementation, caching that result, when a field is still null.
 */
package com.jd.evlerix.plugin.jdos;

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

public class JdosOperationSystemService extends OperationSystemServiceImpl implements Optional {

    /**
     * Captures the quoted Cpuset value. The one or two characters after the key allow separators
     * such as ":" or ": ".
     */
    private static final Pattern JDOS1_CPU_PATTERN = Pattern.compile("\"Cpuset\"(?:.{1,2})\"([^\"]+)\"");

    // matches the numeric "Cpu" and the "hostname" fields of the JDOS config
    private static final Pattern JDOS2_CPU_PATTERN = Pattern.compile("\"Cpu\"(?:[^\\d\"]{1,2})(\\d{1,})");
    private static final Pattern JDOS2_HOSTNAME_PATTERN = Pattern.compile("\"hostname\"(?:.{1,2})\"([^\"]+)\"");

    private Integer cpu;
    private String hostName;
    private String appName;

    @Override
    public void initialize(ProfilerContext profilerContext) {
        String configContent = readJdosConfig();

        if (!configContent.isEmpty()) {
            Matcher matcher;
            // JDOS2 layout is tried first; the Cpuset form is consulted only when no numeric "Cpu"
            // field is found.
            if ((matcher = JDOS2_CPU_PATTERN.matcher(configContent)).find()) { //2.0逻辑
                try {
                    // The digits-only group can still overflow int, for example "99999999999",
                    // which lands in the catch and stores -1.
                    this.cpu = Integer.valueOf(matcher.group(1));
                } catch (Exception e) {
                    // A stored -1 is non-null, so getCpuProcessors returns -1 rather than falling
                    // back to the parent.
                    this.cpu = -1;
                }
                // host name need from JDOS2
                if ((matcher = JDOS2_HOSTNAME_PATTERN.matcher(configContent)).find()) {
                    this.hostName = matcher.group(1);
                }
            } else if ((matcher = JDOS1_CPU_PATTERN.matcher(configContent)).find()) { //1.0逻辑
                // Counts the comma-separated entries, so "0,1,2,3" gives 4. This branch sets no
                // host name, so getHostName later falls back to the parent.
                this.cpu = matcher.group(1).split(",").length;
            }
        } else {
            try {
                // Assigned before the CPU parse, so a missing or non-numeric JDOS_CPU leaves the
                // host name set and cpu null.
                this.hostName = System.getenv("HOSTNAME");
                this.cpu = Integer.valueOf(System.getenv("JDOS_CPU"));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public boolean available() {
        // This environment variable gates the whole service and also supplies getAppName.
        return !StringUtil.isEmpty(System.getenv("deploy_app_name"));
    }

    @Override
    public int getCpuProcessors() {
        if (cpu != null) {
            return cpu;
        }
        // Caches the parent's count the first time it is needed, so later calls skip the lookup.
        return this.cpu = super.getCpuProcessors();
    }


    @Override
    public String getAppName() {
        if(this.appName != null){
            return this.appName;
        }
        return this.appName = System.getenv("deploy_app_name");
    }

    @Override
    public String getPlatformName() {
        return "JDOS";
    }

    @Override
    public String getHostName() {
        if(this.hostName != null){
            return this.hostName;
        }
        return this.hostName = super.getHostName();
    }

    /**
     * Joins all lines with no separator, which the patterns tolerate because they match within a
     * single field. A missing file, a directory, or any read error gives an empty string, and
     * initialize treats that as no config at all.
     */
    private String readJdosConfig()  {
        StringBuffer sb = new StringBuffer();
        File file = new File("/etc/config_info");
        if (!file.exists() || file.isDirectory()) {
            return sb.toString();
        }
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
            sb = new StringBuffer();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return sb.toString();
    }

    @Override
    public int priorityOrder() {
        return -1;
    }
}
