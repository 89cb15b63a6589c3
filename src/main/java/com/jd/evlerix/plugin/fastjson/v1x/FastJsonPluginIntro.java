/*
 * Declares the fastjson 1.x plugin: it selects the class com.alibaba.fastjson.JSON and a single
 * intercept point on its static methods. The intercept point routes each match to
 * FastJsonInterceptor, named by a fully qualified class name string. Matching on the class, then
 * the method names, decides which calls get spans.
 */
package com.jd.evlerix.plugin.fastjson.v1x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class FastJsonPluginIntro implements PluginIntroduction {

    public FastJsonPluginIntro() {
    }

    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public String interceptor() {
                        // Given as a string rather than a class reference, so renaming or moving
                        // the interceptor class breaks the link silently at compile time.
                        return "com.jd.evlerix.plugin.fastjson.v1x.FastJsonInterceptor";
                    }

                    @Override
                    public InterceptPointType interceptPointType() {
                        // Only static methods are matched, so instance methods with the same names
                        // on the JSON class are not intercepted.
                        return InterceptPointType.STATIC_METHOD;
                    }

                    @Override
                    public ElementMatcher<MethodDescription> methodMatcher() {
                        // Matching is by name alone, so every overload of each of these seven
                        // names is intercepted, whatever its parameters.
                        return ElementMatchers.named("parse")
                                .or(ElementMatchers.named("parseObject"))
                                .or(ElementMatchers.named("parseArray"))
                                .or(ElementMatchers.named("toJSONString"))
                                .or(ElementMatchers.named("toJSONBytes"))
                                .or(ElementMatchers.named("writeJSONString"))
                                .or(ElementMatchers.named("toJSON"));
                    }
                }
        };
    }

    @Override
    public String pluginName() {
        return "fastjson-1.x";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Exact class name match; subclasses of JSON are not selected by this matcher.
        return ElementMatchers.named("com.alibaba.fastjson.JSON");
    }
}
