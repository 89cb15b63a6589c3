/*
 * Merges four local configuration sources into one lookup. doInitialize fills innerResources once,
 * and getConfig walks that list in order and returns the first non-null value. Each source keeps
 * its own key naming, which keys() maps back to plain keys. System properties and environment
 * variables are read on every call. Agent args and the properties file are read once, when their
 * source objects are built. Before doInitialize runs the list is empty, so every lookup returns
 * null and keys() is empty.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.AgentEnvService;
import com.jd.evlerix.profiler.service.ConfigurationResource;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.utils.ParamUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 本地配置来源：启动参数、系统属性、环境变量和 evlerix.properties，按此顺序取第一个非空值.
 *
 */
public class LocalConfigurationResource extends AbstractActivityService implements ConfigurationResource {
    /**
     * Static, so the static nested ConfigFileConfigResource can log load failures through it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalConfigurationResource.class);

    // 本地配置文件逻辑上分为多类
    private final List<InnerLocalConfigResource> innerResources = new ArrayList<InnerLocalConfigResource>();

    /**
     * Registration order sets precedence, because getConfig returns the first non-null value:
     * agent args, then system properties, then environment variables, then evlerix.properties.
     * Agent args are added only when non-empty.
     */
    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        // When the AgentEnvService is missing, or its args are empty, the agent-args source is
        // left out and system properties become the first source.
        AgentEnvService agentEnvService = profilerContext.getService(AgentEnvService.class);
        if (agentEnvService != null) {
            String agentArgs = agentEnvService.agentArgs();
            if (!StringUtil.isEmpty(agentArgs)) {
                innerResources.add(new AgentArgsConfigResource(agentArgs));
            }
        }

        innerResources.add(new SystemPropertiesConfigResource());
        innerResources.add(new SystemEnvConfigResource());
        innerResources.add(new ConfigFileConfigResource());
        return true;
    }

    @Override
    public int activeOrder() {
        // Fixed activation order value, compared with the activeOrder values of the other
        // services.
        return -500;
    }

    @Override
    protected void doShutdown() {
        // do nothing.
    }

    /**
     * Union of keys from all sources, with duplicates collapsed. Keys appear in their plain form,
     * without the "evlerix." or "EVLERIX_" prefix.
     */
    @Override
    public Collection<String> keys() {
        // Rebuilt on each call, so it reflects system properties and environment variables as they
        // are now.
        HashSet<String> keys = new HashSet<String>();
        for (InnerLocalConfigResource resource : innerResources) {
            keys.addAll(resource.keys());
        }
        return keys;
    }

    @Override
    public String getConfig(String key) {
        // Only null falls through to the next source; an empty string counts as found. With
        // -Devlerix.app.name= set empty and EVLERIX_APP_NAME=x, the result is "".
        for (InnerLocalConfigResource resource : innerResources) {
            String value = resource.getConfig(key);
            if (value != null) {
                return value;
            }
        }
        // Reached when no source holds the key.
        return null;
    }

    @Override
    public int configOrder() {
        return 0;
    }

    /**
     * Listeners are dropped, because no source here reports changes.
     */
    @Override
    public void addUpdateListener(ConfigUpdateListener updateListener) {
    }

    @Override
    public boolean refresh(long version) {
        // Reports success without re-reading anything; the properties file and agent args keep the
        // values loaded at construction.
        return true;
    }

    private static class AgentArgsConfigResource implements InnerLocalConfigResource {
        /**
         * Filled once in the constructor and never changed afterwards, so lookups always see the
         * same args.
         */
        private Map<String, String> paramMap = new HashMap<String, String>();

        private AgentArgsConfigResource(String agentArgs) {
            // The whole agent argument string is parsed by ParamUtils.parseQueryString with UTF-8
            // as the charset.
            paramMap.putAll(ParamUtils.parseQueryString(agentArgs, "UTF-8"));
        }

        @Override
        public Collection<String> keys() {
            return paramMap.keySet();
        }

        @Override
        public String getConfig(String key) {
            return paramMap.get(key);
        }
    }


    /**
     * If evlerix.properties is absent, configProperties stays null and this source yields no keys
     * and no values. A load error is only logged, so initialization goes on.
     */
    private static class ConfigFileConfigResource implements InnerLocalConfigResource {
        private Properties configProperties;

        private ConfigFileConfigResource() {
            try {
                // Looked up through the agent's class loader, so only an evlerix.properties that
                // this loader can see is used.
                URL configUrl = AgentLoader.getClassLoader().getResource("evlerix.properties");
                if (configUrl != null) {
                    InputStream configIs = configUrl.openStream();

                    // Assigned before load, so if load throws, the source keeps whatever entries
                    // were read before the error, not null.
                    configProperties = new Properties();
                    try {
                        configProperties.load(configIs);
                    } finally {
                        if (configIs != null) {
                            configIs.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures from both openStream and load.
                LOGGER.error("load evlerix.properties error.", e);
            }
        }

        @Override
        public Collection<String> keys() {
            if (configProperties == null) {
                return Collections.emptyList();
            }
            return configProperties.stringPropertyNames();
        }

        @Override
        public String getConfig(String key) {
            if (configProperties == null) {
                return null;
            }
            return configProperties.getProperty(key);
        }
    }

    /**
     * Key "a.b" is read from system property "evlerix.a.b". keys() strips the prefix back off.
     */
    private static class SystemPropertiesConfigResource implements InnerLocalConfigResource {
        private static final String SYSTEM_PROPERTIES_PREFIX = "evlerix.";
        @Override
        public Collection<String> keys() {
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith(SYSTEM_PROPERTIES_PREFIX)) {
                    // For example, "evlerix.app.name" is listed as "app.name".
                    keys.add(key.substring(SYSTEM_PROPERTIES_PREFIX.length()));
                }
            }
            return keys;
        }

        @Override
        public String getConfig(String key) {
            return System.getProperty(SYSTEM_PROPERTIES_PREFIX + key);
        }
    }

    /**
     * Key "app.name" is read from env var EVLERIX_APP_NAME, and keys() maps that name back to
     * "app.name". Dots and underscores both become "_", so a key "a_b" is read from EVLERIX_A_B
     * but listed as "a.b".
     */
    private static class SystemEnvConfigResource implements InnerLocalConfigResource {
        private static final String SYSTEM_ENV_PREFIX = "EVLERIX_";
        @Override
        public Collection<String> keys() {
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : System.getenv().keySet()) {
                if (key.startsWith(SYSTEM_ENV_PREFIX)) {
                    // For example, EVLERIX_APP_NAME is listed as "app.name".
                    keys.add(key.substring(SYSTEM_ENV_PREFIX.length()).toLowerCase().replace("_", "."));
                }
            }
            return keys;
        }

        @Override
        public String getConfig(String key) {
            // For example, "app.name" becomes EVLERIX_APP_NAME.
            return System.getenv(SYSTEM_ENV_PREFIX + key.toUpperCase().replace(".", "_"));
        }
    }

    /**
     * getConfig must return null for an absent key so that the outer getConfig moves on to the
     * next source.
     */
    private static interface InnerLocalConfigResource {
        Collection<String> keys();

        String getConfig(String key);
    }
}
