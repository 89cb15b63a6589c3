/*
 * Base for interceptors driven by a custom plugin. When given its PluginIntroduction, it loads the
 * handler class named there and resolves the component from the plugin's id. setProfilerContext
 * has to come first, because the stored context is passed to InterceptorLoader.load. Until
 * setPluginIntroduction succeeds, getHandler and getComponent return null.
 */
package com.jd.evlerix.profiler.tracer.plugin.custom;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.exception.EvlerixInitializeException;
import com.jd.evlerix.profiler.load.ClassNameMatcher;
import com.jd.evlerix.profiler.load.InterceptorLoader;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorScope;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.PluginIntroductionAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.Scope;

@Scope(InterceptorScope.INTERCEPT_POINT)
public abstract class AbstractCustomInterceptorAdapter<T extends CustomInterceptorHandler> implements
        CustomInterceptorAdapter<T>, PluginIntroductionAware, ProfilerContextAware {

    private T   handler;
    private Component component;
    private ProfilerContext profilerContext;

    @Override
    public void setProfilerContext(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
    }

    @Override
    public void setPluginIntroduction(PluginIntroduction pluginIntroduction) {
        try {
            // Only a CustomPlugin is accepted. Any other PluginIntroduction fails this cast and
            // surfaces as EvlerixInitializeException.
            CustomPlugin plugin = (CustomPlugin) pluginIntroduction;

            String handler = plugin.getHandlerClassName();
            // The id is resolved through BuiltInComponent.match, and the result is stored as is
            // for getComponent.
            component = BuiltInComponent.match(plugin.getComponentId());

            // The handler is loaded through this adapter's class loader with a strict matcher on
            // the handler's own class name. The cast to T is unchecked, so a handler of another
            // type is not caught here.
            this.handler = (T) InterceptorLoader.load(handler, this.getClass().getClassLoader(), 
                    ClassNameMatcher.Strict.get(handler), profilerContext);
        } catch (Exception e) {
            // Any Exception from lookup or loading is rethrown wrapped in
            // EvlerixInitializeException.
            throw new EvlerixInitializeException("CustomMethodInterceptorHandler initialize error.", e);
        }
    }

    @Override
    public T getHandler() {
        return handler;
    }

    @Override
    public Component getComponent() {
        return component;
    }

}
