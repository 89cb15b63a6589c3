/*
 * Shared filter that lets client interceptors skip JSF's own registry and monitor calls, matched
 * by class-name prefix.
 */
package com.jd.evlerix.plugin.jsf1.interceptor;

import com.jd.jsf.gd.msg.RequestMessage;

public class Jsf1BaseInterceptor {
    private static final String JSF_INNER_INVOKE_SERVICE_PREFFIX = "com.jd.jsf.service.RegistryService";
    private static final String JSF_INNER_GD_PREFIX = "com.jd.jsf.gd.monitor";

    public boolean filter(RequestMessage requestMessage) {
        //过滤JSF内部接口
        String clazzName = requestMessage.getInvocationBody().getClazzName();

        // This is a prefix match, so every class under these names is excluded from tracing.
        return clazzName.startsWith(JSF_INNER_INVOKE_SERVICE_PREFFIX) || clazzName.startsWith(JSF_INNER_GD_PREFIX);
    }

}
