/*
 * Sets up instrumentation for JimDB client factories. For each class matched by classMatcher, four
 * intercept points attach the nested interceptors of Jimdb1FactoryInterceptors, which are named
 * here as strings. The constructor point gives the factory a two-slot array. The setConfigId and
 * setJimUrl points then fill its slots, and the getClient point passes that array on to each
 * returned cluster, so the client interceptors can name spans after the url.
 */
package com.jd.evlerix.plugin.jimdb1x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Jimdb1FactoryPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1FactoryInterceptors$ClusterSetter";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Matches every instance method named getClient, whatever its parameters. Its
                // interceptor acts only on exit, because it reads the object that the method
                // returned.
                return ElementMatchers.named("getClient");
            }
        }, new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1FactoryInterceptors$ConfigSetter";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Matches any overload named setConfigId. The interceptor treats the first
                // argument as a String, so each matched overload must take one in first position.
                return ElementMatchers.named("setConfigId");
            }
        }, new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1FactoryInterceptors$UrlSetter";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Works like the setConfigId point, but for setJimUrl, whose argument fills slot 1
                // of the factory's array instead of slot 0.
                return ElementMatchers.named("setJimUrl");
            }
        }, new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb1x.interceptor.Jimdb1FactoryInterceptors$Constructor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.CONSTRUCTOR;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Every constructor is matched. Whichever one builds the factory therefore
                // allocates the array before any setter can run on that instance.
                return ElementMatchers.any();
            }
        }};
    }

    @Override
    public String pluginName() {
        return "jimdb1-factory";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // Matches classes by the name of a super type, so subclasses of ReloadableJimClientFactory
        // are instrumented without each being named.
        return ElementMatchers.hasSuperType(ElementMatchers.named("com.jd.jim.cli.ReloadableJimClientFactory"));
    }
}
