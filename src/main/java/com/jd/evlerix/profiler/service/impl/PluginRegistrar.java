/*
 * Installs a Byte Buddy agent that enhances classes with plugins. doInitialize lets each
 * PluginLoader service load its plugins and ORs all of their type matchers into one chain. It then
 * installs the agent with an ignore list: framework, scripting, bytecode-library and proxy types,
 * synthetic types, this agent's own non-sdk classes, and the configured exclude policy. For each
 * matching type, transform asks every loader for its PluginIntroductions and hands each one to the
 * shared EnhancePluginHandler. transform relies on pluginLoaders and enhanceHandler, which are set
 * in doInitialize.
 */
package com.jd.evlerix.profiler.service.impl;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.AgentEnvService;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.PluginLoader;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.EnhanceContext;
import com.jd.evlerix.profiler.tracer.plugin.EnhancePluginHandler;
import com.jd.evlerix.profiler.tracer.plugin.PluginIntroduction;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evlerix.shade.net.bytebuddy.agent.builder.AgentBuilder;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.dynamic.DynamicType;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;
import evlerix.shade.net.bytebuddy.utility.JavaModule;

/**
 * 负责加载所有的插件
 *
 */
public class PluginRegistrar extends AbstractActivityService implements AgentBuilder.Transformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginRegistrar.class);

    /**
     * Prefix that marks a nameStartsWith token in the exclude policy; the match ignores case.
     */
    private static final String STARTS_WITH_KEY = "startsWith";

    /**
     * Prefix that marks a nameContains token in the exclude policy; the match ignores case.
     */
    private static final String CONTAINS_KEY = "contains";

    private Collection<PluginLoader> pluginLoaders;

    private EnhancePluginHandler enhanceHandler;

    @Override
    public int activeOrder() {
        return 200;
    }

    @Override
    protected boolean doInitialize(ProfilerContext profilerContext) {
        AgentEnvService agentEnvService = profilerContext.getService(AgentEnvService.class);
        final Instrumentation instrumentation = agentEnvService.instrumentation();
        // Without Instrumentation no transformer is installed and initialization reports failure.
        if (instrumentation == null) {
            LOGGER.info("Instrumentation missing, EvleRix PluginRegistrar enhance ignored!");
            return false;
        }



        //加载所有插件
        pluginLoaders = profilerContext.getAllService(PluginLoader.class);
        // A single handler is shared by all later transform calls.
        enhanceHandler = new EnhancePluginHandler(profilerContext);

        //构建所有的元素描述匹配链
        ElementMatcher.Junction<TypeDescription> typeMatcherChain = null;
        for (PluginLoader pluginLoader : pluginLoaders) {
            // 加载各插件
            pluginLoader.loadPlugins(profilerContext);
            // Loaders have already loaded their plugins at this point, so typeMatchers reflects
            // them. A type that matches any loader's matcher is a candidate.
            for (ElementMatcher.Junction<TypeDescription> typeMatcher : pluginLoader.typeMatchers()) {
                if (typeMatcherChain == null) {
                    typeMatcherChain = typeMatcher;
                } else {
                    typeMatcherChain = typeMatcherChain.or(typeMatcher);
                }
            }
        }

        if (typeMatcherChain == null) { //没有任何类型匹配器
            LOGGER.warn("no any enhance-point. evlerix enhance will be ignore.");
            // Nothing is installed when no loader contributed a matcher.
            return false;
        }

        ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
        // May be null or empty, in which case the exclude matcher matches nothing.
        String enhanceExcludePolicy = configurationService.get(ConfigKey.PLUGIN_ENHANCE_EXCLUDE);

        // RETRANSFORMATION also applies the transformer to classes that are already loaded. A type
        // is handed to transform only if it matches typeMatcherChain and no ignore matcher.
        new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.InjectionStrategy.UsingReflection.INSTANCE)

                        //忽略以下包中的类
                .ignore(ElementMatchers.<TypeDescription>nameStartsWith("org.groovy.")
                    .or(ElementMatchers.<TypeDescription>nameStartsWith("jdk.nashorn."))
                    .or(ElementMatchers.<TypeDescription>nameStartsWith("javax.script."))

                    .or(ElementMatchers.<TypeDescription>nameContains("javassist"))
                    .or(ElementMatchers.<TypeDescription>nameContains(".asm."))
                    .or(ElementMatchers.<TypeDescription>nameContains("$EnhancerBySpringCGLIB$"))
                    .or(ElementMatchers.<TypeDescription>nameStartsWith("sun.reflect"))

                    .or(evlerixIgnoreMather())
                    .or(enhanceExcludeMatcher(enhanceExcludePolicy))
                    .or(ElementMatchers.isSynthetic())      //合成类型
                )

                .type(typeMatcherChain)
                .transform(this)
                .with(new Listener())
                .installOn(instrumentation);

        return true;
    }

    @Override
    protected void doShutdown() {

    }

    /**
     * EvleRix 内部的类不进行增强（sdk 包除外）
     */
    private ElementMatcher.Junction<? super TypeDescription> evlerixIgnoreMather() {
        // For example, com.jd.evlerix.profiler.service.X is ignored, but
        // com.jd.evlerix.profiler.sdk.Y stays eligible.
        return ElementMatchers
                .<TypeDescription>nameStartsWith("com.jd.evlerix.profiler.")
                .and(ElementMatchers.not(ElementMatchers
                    .<TypeDescription>nameStartsWith("com.jd.evlerix.profiler.sdk.")));
    }

    /**
     * For example, "startsWith:com.foo; contains:Proxy, bar" gives nameStartsWith("com.foo") OR
     * nameContains("Proxy") OR nameContains("bar"). A token with an unknown prefix, such as
     * "regex:x", is logged and dropped.
     */
    private ElementMatcher.Junction<? super TypeDescription> enhanceExcludeMatcher(String excludePolicy) {

        if (StringUtil.isEmpty(excludePolicy)) {
            return ElementMatchers.none();
        }


        List<ElementMatcher.Junction<TypeDescription>> matchers = new ArrayList<ElementMatcher.Junction<TypeDescription>>();

        // Trims the policy, then splits on ';' or ',' together with any surrounding whitespace.
        // Empty pieces, such as the one between ";;", are skipped.
        String[] tokens = excludePolicy.trim().split("\\s*[;,]\\s*");
        for (String token : tokens) {
            if (StringUtil.isEmpty(token)) {
                continue;
            }
            // The limit of 2 keeps later colons in the value: "contains:a:b" becomes prefix
            // "contains" and value "a:b". A token with no colon is treated as contains.
            String[] split = token.split("\\s*:\\s*", 2);
            if (split.length == 1) {
                matchers.add(ElementMatchers.<TypeDescription>nameContains(split[0]));
            } else {
                if (STARTS_WITH_KEY.equalsIgnoreCase(split[0])) {
                    matchers.add(ElementMatchers.<TypeDescription>nameStartsWith(split[1]));
                } else if (CONTAINS_KEY.equalsIgnoreCase(split[0])) {
                    matchers.add(ElementMatchers.<TypeDescription>nameContains(split[1]));
                } else {
                    LOGGER.warn("unsupported plugin enhance exclude policy '{}:{}'", split[0], split[1]);
                }
            }
        }

        // If every token was empty or unsupported, nothing extra is excluded.
        if (matchers.isEmpty()) {
            return ElementMatchers.none();
        }

        ElementMatcher.Junction<TypeDescription> result = null;
        for (ElementMatcher.Junction<TypeDescription> matcher : matchers) {
            if (result == null) {
                result = matcher;
            } else {
                result = result.or(matcher);
            }
        }
        return result;
    }

    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule module) {
        if (classLoader == null) {// 引导类加载器加载的类不增强
            return builder;
        }

        List<PluginIntroduction> plugins = new ArrayList<PluginIntroduction>();

        // Plugins from all loaders are collected, so several of them can enhance the same type.
        for (PluginLoader pluginLoader : pluginLoaders) {
            plugins.addAll(pluginLoader.match(typeDescription));
        }
        if (plugins.isEmpty()) {
            return builder;
        }

        DynamicType.Builder newClassBuilder = builder;
        // One EnhanceContext is shared by every plugin applied to this type.
        final EnhanceContext context = new EnhanceContext();

        for (final PluginIntroduction plugin : plugins) {
            // Each plugin builds on the builder returned by the previous one. If a plugin throws,
            // the builder from before that plugin is kept and the loop moves on.
            try {
                // 进行增强
                newClassBuilder = enhanceHandler.enhance(newClassBuilder, plugin, typeDescription, classLoader, context, new EnhancePluginHandler.ResultEventListener() {

                    @Override
                    public void onSuccess() {
                        LOGGER.info("enhance class {} by {}", typeDescription.getTypeName(), plugin.pluginName());
                    }

                    @Override
                    public void onIgnored() {
                        LOGGER.debug("Skip enhance class {} by {}", typeDescription.getTypeName(), plugin.pluginName());
                    }
                });
            } catch (Exception e) {
                // 增强失败不影响其他插件
                LOGGER.error("enhance class error.", e);
            }
        }
        return newClassBuilder;
    }

    /**
     * Logs only transformation errors; every other event is ignored.
     */
    private static class Listener implements AgentBuilder.Listener {
        @Override
        public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        }

        @Override
        public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
        }

        @Override
        public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
        }

        @Override
        public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
            // The throwable follows the three placeholder arguments, so it is passed to the logger
            // after them.
            LOGGER.warn("enhance class {} error. classLoader={} loaded={}", typeName, classLoader, loaded, throwable);
        }

        @Override
        public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        }
    }
}
