package com.jd.evlerix.profiler.tracer.sampling;

/**
 * 采样策略接口
 */
public interface SamplingPolicy {

    /*
     * 默认采样值
     */
    int DEFAULT_SAMPLING = 1000;

    /**
     * 是否对本次调用采样
     */
    boolean doSample();
}
