/*
 * Supplies host and process facts: CPU count, pid, host name, IP, working directory, app name and
 * platform name. Each getter computes its value on first use and caches it in a field. A field
 * that is still null means not yet computed. App and platform names come from the
 * ConfigurationService, so initialize must run before those two getters.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.util.SystemUtil;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.service.ActivityService;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.OperationSystemService;
import com.jd.evlerix.profiler.service.ProfilerContext;

/**
  *操作系统相关信息
  *
  */
public class OperationSystemServiceImpl implements OperationSystemService, ActivityService {

    private Integer cpu;

    private Integer pid;

    private String hostName;

    private String platform;

    private String ip;

    private String uuid;

    private String appName;

    private ConfigurationService configurationService;
    public OperationSystemServiceImpl() {}

    @Override
    public void initialize(ProfilerContext profilerContext) {
        // getAppName and getPlatformName read through this field.
        this.configurationService=profilerContext.getService(ConfigurationService.class);
    }

    @Override
    public void shutdown() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int activeOrder() {
        return -600;
    }

    @Override
    public int getCpuProcessors() {
        // An Integer field is used so that null can mean "not computed yet".
        if(cpu!=null){
            return cpu;
        }
        else {
            return cpu=SystemUtil.getCpuProcessors();
        }
    }

    @Override
    public int getPid() {
        if(pid!=null) {
            return pid;
        }

        // A null pid from SystemUtil becomes -1, which is cached like any other value.
        return pid=(SystemUtil.getPid()==null)?-1:SystemUtil.getPid().intValue();
    }

    @Override
    public String getHostName() {
        if(hostName!=null){
            return hostName;
        }
        // The "unknownHost" fallback is cached, so the host name is not looked up again.
        return hostName=(SystemUtil.getHostName()==null)?"unknownHost":SystemUtil.getHostName();
    }

    @Override
    public String getAppName() {
        if(appName!=null){
            return appName;
        }

        // If the config value is null, nothing is cached and the lookup repeats on the next call.
        return appName=configurationService.get(ConfigKey.APP_NAME);
    }

    @Override
    public String getPlatformName() {
        if(platform!=null){
            return platform;
        }
        // The value is trimmed and upper-cased, so " abc " becomes "ABC". It falls back to
        // "EVLERIX" when unset.
        return platform=(configurationService.get(ConfigKey.PLATFORM_NAME)==null)?"EVLERIX":configurationService.get(ConfigKey.PLATFORM_NAME).trim().toUpperCase();
    }

    @Override
    public String getIp() {
        if(ip!=null){
            return ip;
        }
        // The "unknownIp" fallback is cached, so the lookup is not repeated.
        return ip=(SystemUtil.getIp()==null)?"unknownIp":SystemUtil.getIp();
    }

    /**
     * 被放的程序的绝对路径
     * user.dir
     * /root/app_home/
     */
    @Override
    public String getUUID() {
        if(uuid!=null){
            return uuid;
        }
        // Backslashes become forward slashes, so C:\app\home is returned as C:/app/home.
        String startPath = System.getProperties().get("user.dir").toString();
        startPath =startPath.replaceAll("\\\\", "/");
        uuid=startPath;
        return startPath;
    }

    @Override
    public int priorityOrder() {
        return 0;
    }
}
