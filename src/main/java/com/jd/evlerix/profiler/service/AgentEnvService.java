/*
 * Service, annotated SingletonTribe, that exposes the agent's argument string and its
 * java.lang.instrument Instrumentation.
 */
package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;

import java.lang.instrument.Instrumentation;

/**
 * Agent环境中一些上下文信息
 */
@SingletonTribe
public interface AgentEnvService {

    String agentArgs();

    Instrumentation instrumentation();

}
