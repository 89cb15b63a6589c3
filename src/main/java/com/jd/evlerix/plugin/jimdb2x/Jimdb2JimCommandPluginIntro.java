/*
 * Hooks the completion of each JimCommand so that asynchronously issued commands get their span
 * closed once the command finishes; the interceptor does its work in its exit callback, after
 * complete has returned.
 */
package com.jd.evlerix.plugin.jimdb2x;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class Jimdb2JimCommandPluginIntro implements PluginIntroduction {

    @Override
    public InterceptPoint[] interceptPoint() {
        InterceptPoint[] interceptPoints = new InterceptPoint[1];
        interceptPoints[0] = new InterceptPoint() {
            @Override
            public String interceptor() {
                return "com.jd.evlerix.plugin.jimdb2x.interceptor.Jimdb2JimCommandInterceptor";
            }

            @Override
            public InterceptPointType interceptPointType() {
                return InterceptPointType.INSTANCE_METHOD;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                // Matches every method named complete on the command class, whatever its
                // parameters, so each overload of complete triggers the interceptor.
                return ElementMatchers
                        .named("complete");
            }
        };

        return interceptPoints;
    }


    @Override
    public String pluginName() {
        return "jimdb2-jimCommand";
    }


    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return ElementMatchers.named("com.jd.jim.cli.protocol.JimCommand");
    }
}
