/*
 * Describes one configured tracing point as a PluginIntroduction with a single InterceptPoint. The
 * constructor picks the interceptor class from the intercept point type and builds that point
 * once, so interceptPoint returns the same array on every call. classNameMatcher gives a strict
 * matcher on that interceptor's class name. The getters expose the raw settings, including the
 * handler class name and component id that adapters read.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom;

import com.jd.evlerix.profiler.exception.EvlerixInitializeException;
import com.jd.evlerix.profiler.load.ClassNameMatcher;
import com.jd.evlerix.profiler.load.ClassNameMatcherCarrier;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPoint;
import com.jd.evlerix.profiler.tracer.plugin.InterceptPointType;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;

public class CustomPlugin implements PluginIntroduction, ClassNameMatcherCarrier {

    private static final String METHOD_INTERCEPTOR_CLASS_NAME = "com.jd.evlerix.profiler.tracer.plugin.custom.method.CustomMethodInterceptorAdapter";
    private static final String CONSTRUCTOR_INTERCEPTOR_CLASS_NAME = "com.jd.evlerix.profiler.tracer.plugin.custom.constructor.CustomConstructorInterceptor";

    private final String name;
    /**
     * Type-level matcher. The plugin loaders wrap it in failSafe and use it as their grouping key.
     */
    private final ElementMatcher<TypeDescription> classMatcher;
    private final ElementMatcher<MethodDescription> methodMatcher;
    private final InterceptPointType interceptPointType;
    private final String handlerClassName;
    private final InterceptPoint[] interceptPoints;
    /**
     * Strict matcher built from the chosen interceptor class name and returned by
     * classNameMatcher.
     */
    private final ClassNameMatcher interceptorClassMatcher;
    /**
     * Kept as given. AbstractCustomInterceptorAdapter resolves it through BuiltInComponent.match.
     */
    private final int componentId;

    public CustomPlugin(String name, 
            ElementMatcher<TypeDescription> classMatcher, 
            ElementMatcher<MethodDescription> methodMatcher, 
            InterceptPointType interceptPointType, 
            String handlerClassName,
            int componentId) {
        
        this.name = name;
        this.classMatcher = classMatcher;
        this.methodMatcher = methodMatcher;
        this.interceptPointType = interceptPointType;
        this.handlerClassName = handlerClassName;
        this.componentId = componentId;

        // Declared final so the anonymous InterceptPoint below can capture it.
        final String interceptorClassName;
        // Instance and static methods share the method adapter, constructors get the constructor
        // interceptor, and any other type fails construction. A null type makes the switch throw
        // NullPointerException.
        switch (interceptPointType) {
            case INSTANCE_METHOD:
            case STATIC_METHOD:
                interceptorClassName = METHOD_INTERCEPTOR_CLASS_NAME;
                break;
            case CONSTRUCTOR:
                interceptorClassName = CONSTRUCTOR_INTERCEPTOR_CLASS_NAME;
                break;
            default:
                throw new EvlerixInitializeException("unsupported InterceptPointType. type="
                        + interceptPointType.key());
        }
        
        this.interceptorClassMatcher = ClassNameMatcher.Strict.get(interceptorClassName);

        // Only one point is created. It pairs the chosen interceptor class name with the given
        // type and method matcher, all captured from the constructor arguments.
        interceptPoints = new InterceptPoint[] { new InterceptPoint() {

            @Override
            public String interceptor() {
                return interceptorClassName;
            }

            @Override
            public InterceptPointType interceptPointType() {
                return interceptPointType;
            }

            @Override
            public ElementMatcher<MethodDescription> methodMatcher() {
                return methodMatcher;
            }

        } };

    }

    @Override
    public InterceptPoint[] interceptPoint() {
        return interceptPoints;
    }

    @Override
    public String pluginName() {
        return name;
    }

    @Override
    public ElementMatcher<TypeDescription> classMatcher() {
        return classMatcher;
    }

    @Override
    public ClassNameMatcher classNameMatcher() {
        return interceptorClassMatcher;
    }

    /**
     * Returns the same matcher as classMatcher.
     */
    public ElementMatcher<TypeDescription> getClassMatcher() {
        return classMatcher;
    }

    public ElementMatcher<MethodDescription> getMethodMatcher() {
        return methodMatcher;
    }

    public InterceptPointType getInterceptPointType() {
        return interceptPointType;
    }

    public String getHandlerClassName() {
        return handlerClassName;
    }

    public int getComponentId() {
        return componentId;
    }

}
