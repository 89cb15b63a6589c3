/*
 * Tells the profiler which Tomcat code to instrument. The class matcher selects StandardHostValve
 * by its exact name. Two intercept points attach instance-method interceptors to its invoke and
 * throwable methods. The interceptors are named as fully qualified strings, so renaming or moving
 * either interceptor class means editing the string here too.
 */
package com.jd.evlerix.plugin.tomcat.v7v8;

import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

public class TomcatPluginIntro implements PluginIntroduction {
    @Override
    public InterceptPoint[] interceptPoint() {
        return new InterceptPoint[] {
            new InterceptPoint() {
                // org.apache.catalina.core.StandardHostValve.invoke
                // (org.apache.catalina.connector.Request,org.apache.catalina.connector.Response)V
                @Override
                public String interceptor() {
                    // Must equal TomcatRequestInterceptor's fully qualified name exactly, since it
                    // is given as text, not as a class reference.
                    return "com.jd.evlerix.plugin.tomcat.v7v8.TomcatRequestInterceptor";
                }

                @Override
                public InterceptPointType interceptPointType() {
                    return InterceptPointType.INSTANCE_METHOD;
                }

                @Override
                public ElementMatcher<MethodDescription> methodMatcher() {
                    // Matches by name alone, so every overload of invoke on the matched class gets
                    // the request interceptor.
                    return ElementMatchers.named("invoke");
                }
            },
 new InterceptPoint() {
     // org.apache.catalina.core.StandardHostValve.throwable
     @Override
     public String interceptor() {
         return "com.jd.evlerix.plugin.tomcat.v7v8.TomcatExceptionInterceptor";
     }

     @Override
     public InterceptPointType interceptPointType() {
         return InterceptPointType.INSTANCE_METHOD;
     }

     @Override
     public ElementMatcher<MethodDescription> methodMatcher() {
         // Also name-only; the exception interceptor reads the throwable from argument index 2, so
         // any overload matched here must carry it there.
         return ElementMatchers.named("throwable");
     }
 }
        };
    }

    @Override
    public String pluginName() {
        return "tomcat.7x8x";
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        // An exact name match, so a subclass with a different name is not instrumented.
        return ElementMatchers.named("org.apache.catalina.core.StandardHostValve");
    }
}
