package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.common.protocol.RuntimeInfo;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

/**
 * Agent静态信息供应商
 */
@SimpleTribe
public interface RuntimeInfoSupplier {

    /**
     * 用于获取Profiler静态信息
     *
     * @return 静态信息
     */
    public RuntimeInfo getRuntimeInfo();

}
