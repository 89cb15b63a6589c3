package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.common.protocol.Pair;
import com.jd.evlerix.profiler.service.tribe.annotation.SimpleTribe;

import java.util.Collection;

/**
 * 用于通过Profiler给服务器带上额外的标签进行上送
 */
@SimpleTribe
public interface StaticTagSupplier {

    /**
     * 用于获取服务器静态标签，通常来说标签一般在Agent上线后就固定了，类似于机器信息等
     *
     * @return 该Agent所携带的Tag
     */
    Collection<Pair<String, String>> getStaticTags();
}
