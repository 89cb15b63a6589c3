package com.jd.evlerix.profiler.tracer.plugin;

import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

/**
 * 插件介绍
 */
public interface PluginIntroduction {
    //插件匹配拦截点
    InterceptPoint[] interceptPoint();

    //插件名称
    String pluginName();

    //匹配插件作用类的规则
    ElementMatcher<TypeDescription> classMatcher();
}
