package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.common.protocol.ID;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;
import com.jd.evlerix.profiler.utils.IntIdHolder;

/**
 * Hands out trace ids and the application, instance and operation ids of this agent.
 */
@SingletonTribe
public interface IdGenerateService extends ActivityService {

    ID traceId();

    ID traceNodeId();

    int instanceId();

    int applicationId();

    /**
     * Returns the id holder of an operation name; the id may become available later.
     */
    IntIdHolder operationId(String operationName);
}
