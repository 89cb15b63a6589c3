/*
 * Four kinds of intercept point, each with a lowercase key. EnhancePluginHandler switches on the
 * constant to choose constructor, static, instance or morph binding.
 */
package com.jd.evlerix.profiler.tracer.plugin;

/**
 * 拦截点类型
 */
public enum InterceptPointType {

    STATIC_METHOD("static_method"),
    INSTANCE_METHOD("instance_method"),
    INSTANCE_MORPH_METHOD("instance_morph_method"),
    CONSTRUCTOR("constructor");

    private final String key;

    InterceptPointType(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

}
