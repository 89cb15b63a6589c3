/*
 * Classifies a component by call direction: inbound, outbound, local, third-party invoker or
 * unknown.
 */
package com.jd.evlerix.profiler.common.tracer;

/**
 * 类型定义
 */
public enum ComponentType {
    IN_BOUND,
    OUT_BOUND,
    LOCAL,
    THIRD_PARTY_INVOKER,
    UNKNOWN
}
