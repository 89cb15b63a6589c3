/*
 * Reports the agent's own version by opening the jar that holds AgentLoader and reading
 * Implementation-Version from its manifest main attributes. When that code was not loaded from a
 * path ending in .jar, or the jar cannot be read, it returns RuntimeInfo.EMPTY. A missing or empty
 * version yields a fresh RuntimeInfo with no entry rather than EMPTY.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.constants.RuntimeInfoKeys;
import com.jd.evlerix.profiler.common.protocol.RuntimeInfo;
import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.RuntimeInfoSupplier;

import java.io.IOException;
import java.util.jar.JarFile;

public class AgentRuntimeInfoSupplierImpl implements RuntimeInfoSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentRuntimeInfoSupplierImpl.class);

    @Override
    public RuntimeInfo getRuntimeInfo() {
        try {
            String path = AgentLoader.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            if (!path.endsWith(".jar")) {
                return RuntimeInfo.EMPTY;
            }
            // try-with-resources closes the jar on the normal return and when an IOException
            // propagates to the catch.
            try (JarFile agentJar = new JarFile(path)) {
                RuntimeInfo agentRuntimeInfo = new RuntimeInfo();
                String agentVersion = agentJar.getManifest().getMainAttributes().getValue("Implementation-Version");
                if (!StringUtil.isEmpty(agentVersion)) {
                   agentRuntimeInfo.put(RuntimeInfoKeys.EVLERIX_AGENT_VERSION, agentVersion);
                }
                return agentRuntimeInfo;
            }
        } catch (IOException e) {
            LOGGER.warn("get evlerix agent runtime info error.", e);
            return RuntimeInfo.EMPTY;
        }
    }
}
