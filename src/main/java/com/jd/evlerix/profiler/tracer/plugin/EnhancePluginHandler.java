/*
 * Turns a plugin's intercept points into ByteBuddy builder changes for one target class. For each
 * point, enhance() loads the interceptor through InterceptorLoader and lets a filter veto it. It
 * then injects the profiler context, target name and plugin definition, runs initialize(), and
 * wraps the interceptor in a SimpleInterceptorContext with metric and snapshot processors. That
 * context is bound to the matching constructors or methods by delegating to one of four invoker
 * types. Every invoker gets the same AtomicBoolean, which a configuration tracker set up in the
 * constructor keeps equal to the interceptor-disabled setting. After all points are done, the
 * class may gain a private field that backs ExtendedOriginClass, and the listener learns whether
 * anything was bound.
 */
package com.jd.evlerix.profiler.tracer.plugin;

import com.jd.evlerix.profiler.common.metric.MetricTagResource;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.load.ClassNameMatcher;
import com.jd.evlerix.profiler.load.ClassNameMatcherCarrier;
import com.jd.evlerix.profiler.load.InterceptorLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.metric.MetricRegistry;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedMetricPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AdvancedSnapshotPolicy;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.AroundMethodInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ConstructorInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EnhanceTargetAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginClass;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ExtendedOriginInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.Initializable;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorEnhanceFilter;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.MetricProcessors;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.EvleRixInterceptor;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.PluginIntroductionAware;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.ProfilerContextAware;
import com.jd.evlerix.profiler.tracer.plugin.invoker.ConstructorEnhanceInvoker;
import com.jd.evlerix.profiler.tracer.plugin.invoker.InstanceEnhanceInvoker;
import com.jd.evlerix.profiler.tracer.plugin.invoker.MorphInstanceEnhanceInvoker;
import com.jd.evlerix.profiler.tracer.plugin.invoker.StaticMethodEnhanceInvoker;
import com.jd.evlerix.profiler.utils.SmartKey;

import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import evlerix.shade.net.bytebuddy.description.method.MethodDescription;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.dynamic.DynamicType;
import evlerix.shade.net.bytebuddy.implementation.FieldAccessor;
import evlerix.shade.net.bytebuddy.implementation.MethodDelegation;
import evlerix.shade.net.bytebuddy.implementation.SuperMethodCall;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.Morph;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;

/**
 * 增强逻辑核心实现
 */
public class EnhancePluginHandler {

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EnhancePluginHandler.class);

    /**
     * The same name is used to define the field and to build the FieldAccessor for it, so both
     * must refer to one field.
     */
    private static final String EVLERIX_FIELD_NAME = "_evlerixField";

    private final ProfilerContext profilerContext;
    private final MetricRegistry metricRegistry;
    /**
     * Starts false and is changed only by the configuration tracker registered in the constructor.
     */
    private final AtomicBoolean interceptorDisabled = new AtomicBoolean(false);

    /**
     * constructor
     *
     * @param profilerContext profiler context
     */
    public EnhancePluginHandler(ProfilerContext profilerContext) {
        this.profilerContext = profilerContext;
        this.metricRegistry = profilerContext.getService(MetricRegistry.class);
        // false is passed as the default when tracking ConfigKey.INTERCEPTOR_DISABLED; each update
        // writes the new value into the flag shared with the invokers.
        profilerContext.getService(ConfigurationService.class)
                .trackConfig(ConfigKey.INTERCEPTOR_DISABLED, false, new ConfigurationService.ConfigTracker<Boolean>() {
                    @Override
                    public void update(SmartKey<Boolean> key, Boolean value) {
                        interceptorDisabled.set(value);
                    }
                });
    }

    /**
     * 执行增强
     *
     * @param newClassBuilder    增强提供的 Builder
     * @param pluginIntroduction 切面的定义
     * @param typeDefinitions    类型信息
     * @param classLoader        类加载器
     * @param context            增强公用上下文
     * @param eventListener      增强结果通知监听器
     * @return 返回增强之后的新类
     */
    public DynamicType.Builder enhance(DynamicType.Builder newClassBuilder, PluginIntroduction pluginIntroduction,
                                       TypeDescription typeDefinitions, ClassLoader classLoader,
                                       EnhanceContext context, ResultEventListener eventListener) {
        LOGGER.debug("begin to enhance class {}", typeDefinitions.getActualName());
        // With no intercept points the loop does nothing, isEnhanced stays false, and the listener
        // gets onIgnored().
        InterceptPoint[] interceptPoints = pluginIntroduction.interceptPoint();
        // 切面指定的类名匹配标准
        ClassNameMatcher interceptorClassMatcher = null;
        // Only a ClassNameMatcherCarrier supplies a matcher; otherwise InterceptorLoader.load
        // receives null for it.
        if (pluginIntroduction instanceof ClassNameMatcherCarrier) {
            interceptorClassMatcher = ((ClassNameMatcherCarrier) pluginIntroduction).classNameMatcher();
        }
        // 执行增强
        AtomicBoolean isExtendedOrigin = new AtomicBoolean(false);
        // These two flags are used as out-parameters, because enhanceInterceptPoint already
        // returns the builder; each point can only set them to true.
        AtomicBoolean isEnhanced = new AtomicBoolean(false);
        for (InterceptPoint interceptPoint : interceptPoints) {
            try {
                // If a point throws, the assignment is skipped, so the builder from before that
                // point carries on and the remaining points still run.
                newClassBuilder = enhanceInterceptPoint(newClassBuilder, typeDefinitions, pluginIntroduction,
                        classLoader, interceptorClassMatcher, interceptPoint, isExtendedOrigin, isEnhanced);
            } catch (Exception e) {
                LOGGER.error("interceptor-point initialize error.", e);
            }
        }
        // Three conditions: at least one interceptor needs the extension, this EnhanceContext has
        // not added it yet, and the type does not already implement ExtendedOriginClass, for
        // example through a superclass. Any of these failing skips adding the field and interface
        // a second time.
        if (isExtendedOrigin.get() == true
                && context.isExtended() == false
                && !typeDefinitions.isAssignableTo(ExtendedOriginClass.class)) {
            // FieldAccessor implements the methods of ExtendedOriginClass as a getter and setter
            // of the new private Object field.
            newClassBuilder = newClassBuilder
                    .defineField(EVLERIX_FIELD_NAME, Object.class, Modifier.PRIVATE)
                    .implement(ExtendedOriginClass.class)
                    .intercept(FieldAccessor.ofField(EVLERIX_FIELD_NAME));
            context.extendComplete();
        }
        // 通知结果
        if (isEnhanced.get()) {
            eventListener.onSuccess();
        } else {
            eventListener.onIgnored();
        }
        return newClassBuilder;
    }

    private DynamicType.Builder enhanceInterceptPoint(DynamicType.Builder newClassBuilder,
                                                      TypeDescription typeDefinitions,
                                                      PluginIntroduction pluginIntroduction,
                                                      ClassLoader classLoader,
                                                      ClassNameMatcher interceptorClassMatcher,
                                                      InterceptPoint interceptPoint,
                                                      AtomicBoolean isExtendedOrigin,
                                                      AtomicBoolean isEnhanced) {
        // 初始化拦截器
        EvleRixInterceptor interceptor;
        try {
            // A class that loads but is not an EvleRixInterceptor fails this cast; the catch below
            // logs it and the point is skipped.
            interceptor = (EvleRixInterceptor) InterceptorLoader.load(interceptPoint.interceptor(), classLoader, interceptorClassMatcher, profilerContext);
        } catch (Exception e) {
            LOGGER.warn("plugin {}'s interceptor initialize error", pluginIntroduction.pluginName(), e);
            return newClassBuilder;
        }
        if (interceptor instanceof InterceptorEnhanceFilter) {
            InterceptorEnhanceFilter.Context filterContext = new InterceptorEnhanceFilter.Context(profilerContext, classLoader);
            // A false result drops this point before any flag is set, so it cannot trigger the
            // extension or count as enhanced.
            if (!((InterceptorEnhanceFilter) interceptor).filter(filterContext)) {
                // can not enhance by this interceptor, then ignore it
                return newClassBuilder;
            }
        }
        // 扩展标记
        if (isExtendedOrigin.get() == false && interceptor instanceof ExtendedOriginInterceptor) {
            // Set before the switch, so an interceptor whose point type falls to the default case
            // still causes the field and interface to be added.
            isExtendedOrigin.set(true);
        }
        if (interceptor instanceof ProfilerContextAware) {
            // ProfilerContext
            ((ProfilerContextAware) interceptor).setProfilerContext(profilerContext);
        }
        if (interceptor instanceof EnhanceTargetAware) {
            // 被增强的类名
            ((EnhanceTargetAware) interceptor).setEnhanceTargetClassName(typeDefinitions.getActualName());
        }
        if (interceptor instanceof PluginIntroductionAware) {
            ((PluginIntroductionAware) interceptor).setPluginIntroduction(pluginIntroduction);
        }
        // initialize() runs only after the context, target class name and plugin definition have
        // been injected above.
        if (interceptor instanceof Initializable) {
            // 初始执行
            ((Initializable) interceptor).initialize();
        }
        // The raw type lets one context go to both the constructor and the method overloads below.
        // Nothing here checks that the interceptor's real type matches the intercept point type.
        @SuppressWarnings("unchecked")
        SimpleInterceptorContext interceptorContext = new SimpleInterceptorContext<>(interceptor);
        // An interceptor may supply its own metric processor. Otherwise the default processor is
        // used, tagged by the interceptor itself when it implements MetricTagResource, or by
        // MetricTagResource.NOOP when it does not.
        if (interceptor instanceof AdvancedMetricPolicy) {
            interceptorContext.setMetricProcessor(((AdvancedMetricPolicy) interceptor).metricProcessor(metricRegistry));
        } else {
            MetricTagResource metricTagResource = MetricTagResource.NOOP;
            if (interceptor instanceof MetricTagResource) {
                metricTagResource = (MetricTagResource) interceptor;
            }
            interceptorContext.setMetricProcessor(new MetricProcessors.DefaultMetricProcessor(metricRegistry, metricTagResource));
        }
        // Snapshot processors are set only for interceptors that declare an
        // AdvancedSnapshotPolicy.
        if (interceptor instanceof AdvancedSnapshotPolicy) {
            interceptorContext.setSnapshotProcessors(((AdvancedSnapshotPolicy) interceptor).snapshotProcessors());
        }
        boolean isIgnored = false;
        // Switching on a null type throws NullPointerException, which the catch in enhance() logs
        // before moving to the next point.
        switch (interceptPoint.interceptPointType()) {
            case CONSTRUCTOR:
                newClassBuilder = enhanceConstructor(newClassBuilder, interceptPoint.methodMatcher(), interceptorContext);
                break;
            case STATIC_METHOD:
                newClassBuilder = enhanceStaticMethod(newClassBuilder, interceptPoint.methodMatcher(), interceptorContext);
                break;
            case INSTANCE_METHOD:
                newClassBuilder = enhanceInstanceMethod(newClassBuilder, interceptPoint.methodMatcher(), interceptorContext);
                break;
            case INSTANCE_MORPH_METHOD:
                newClassBuilder = enhanceInstanceMorphMethod(newClassBuilder, interceptPoint.methodMatcher(), interceptorContext);
                break;
            // Handles only constants not listed above. The builder is returned unchanged and the
            // point does not count as enhanced.
            default:
                isIgnored = true;
                LOGGER.debug("invalid interceptPointType in plugin {}, ignore this one", pluginIntroduction.pluginName());
                break;
        }
        if (!isIgnored) {
            isEnhanced.set(true);
        }
        return newClassBuilder;
    }

    /**
     * 增强构造方法注入
     *
     * @param newClassBuilder
     * @param matcher
     * @param interceptorContext
     * @return
     */
    private DynamicType.Builder enhanceConstructor(DynamicType.Builder newClassBuilder,
                                                   ElementMatcher<MethodDescription> matcher,
                                                   InterceptorContext<ConstructorInterceptor> interceptorContext) {
        // SuperMethodCall runs the original constructor first, and only then does the invoker run,
        // so the interceptor sees an instance that has finished constructing.
        return newClassBuilder.constructor(matcher)
                .intercept(SuperMethodCall.INSTANCE.andThen(
                        MethodDelegation.withDefaultConfiguration().to(
                                new ConstructorEnhanceInvoker(interceptorContext, interceptorDisabled))));
    }

    /**
     * 增强静态方法注入
     *
     * @param newClassBuilder
     * @param matcher
     * @param interceptorContext
     * @return
     */
    private DynamicType.Builder enhanceStaticMethod(DynamicType.Builder newClassBuilder,
                                                    ElementMatcher<MethodDescription> matcher,
                                                    InterceptorContext<AroundMethodInterceptor> interceptorContext) {
        // Adding isStatic() means a static point never binds instance methods, even when its
        // matcher would accept them.
        return newClassBuilder.method(ElementMatchers.isStatic().and(matcher))
                .intercept(MethodDelegation.withDefaultConfiguration()
                        .to(new StaticMethodEnhanceInvoker(interceptorContext, interceptorDisabled)));
    }

    /**
     * 增强普通方法注入
     *
     * @param newClassBuilder
     * @param matcher
     * @param interceptorContext
     * @return
     */
    private DynamicType.Builder enhanceInstanceMethod(DynamicType.Builder newClassBuilder,
                                                      ElementMatcher<MethodDescription> matcher,
                                                      InterceptorContext<AroundMethodInterceptor> interceptorContext) {
        // Excluding static methods keeps instance points off static methods that the same matcher
        // would accept.
        return newClassBuilder.method(ElementMatchers.not(ElementMatchers.isStatic()).and(matcher))
                .intercept(MethodDelegation.withDefaultConfiguration()
                        .to(new InstanceEnhanceInvoker(interceptorContext, interceptorDisabled)));
    }

    /**
     * 增强方法注入, 提供修改方法 `参数` 和 `执行器` 的能力
     *
     * @param newClassBuilder
     * @param matcher
     * @param interceptorContext
     * @return
     */
    private DynamicType.Builder enhanceInstanceMorphMethod(DynamicType.Builder newClassBuilder,
                                                           ElementMatcher<MethodDescription> matcher,
                                                           InterceptorContext<AroundMethodInterceptor> interceptorContext) {
        // Morph.Binder.install registers the Morpher interface for the @Morph annotation, so the
        // invoker can call the original method with replaced arguments.
        return newClassBuilder.method(ElementMatchers.not(ElementMatchers.isStatic()).and(matcher))
                .intercept(MethodDelegation.withDefaultConfiguration()
                        .withBinders(
                                Morph.Binder.install(MorphInstanceEnhanceInvoker.Morpher.class)
                        )
                        .to(new MorphInstanceEnhanceInvoker(interceptorContext, interceptorDisabled)));
    }


    /**
     * 增强结果通知
     */
    public interface ResultEventListener {

        /**
         * 已经完成了增强
         */
        void onSuccess();

        /**
         * 因为某些条件限制, 忽略了这个增强
         */
        void onIgnored();
    }
}
