package com.jd.evlerix.profiler.tracer.sampling;

import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.service.tribe.annotation.SingletonTribe;

/*
 * 采样服务接口
 */
@SingletonTribe
public interface SamplingPolicyService {
    /**
     * 获取采样策略
     * @param component 组件
     * @param operationName 操作名称
     * @return 采样策略
     */
    SamplingPolicy getSamplingPolicy(Component component, String operationName);
}
