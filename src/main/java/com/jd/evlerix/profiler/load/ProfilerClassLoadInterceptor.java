/*
 * Rewrites the two-argument loadClass(String, boolean) of ClassLoader subclasses in the built-in
 * server packages and any configured packages. Requests for the profiler's own classes and its
 * shaded libraries are then answered from AgentLoader's class loader. The host loader handles
 * every other name as before. doInitialize builds a name-prefix matcher, registers a ByteBuddy
 * transformer that delegates to ClassLoaderInterceptor, attaches a logging Listener and installs
 * all of it on the JVM's Instrumentation.
 */
package com.jd.evlerix.profiler.load;

import com.jd.evlerix.profiler.consts.ConfigKey;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.AgentEnvService;
import com.jd.evlerix.profiler.service.ConfigurationService;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.service.impl.AbstractActivityService;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.Callable;

import evlerix.shade.net.bytebuddy.agent.builder.AgentBuilder;
import evlerix.shade.net.bytebuddy.description.type.TypeDescription;
import evlerix.shade.net.bytebuddy.dynamic.DynamicType;
import evlerix.shade.net.bytebuddy.implementation.MethodDelegation;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.AllArguments;
import evlerix.shade.net.bytebuddy.implementation.bind.annotation.SuperCall;
import evlerix.shade.net.bytebuddy.matcher.ElementMatcher;
import evlerix.shade.net.bytebuddy.matcher.ElementMatchers;
import evlerix.shade.net.bytebuddy.utility.JavaModule;

public class ProfilerClassLoadInterceptor extends AbstractActivityService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProfilerClassLoadInterceptor.class);
  /**
   * Built-in name prefixes; the trailing dot makes each match only classes inside that package
   * tree, not a sibling package with a longer name.
   */
  private static final String[] ENHANCE_PACKAGES = {"org.apache.catalina.", "org.eclipse.jetty."};

  @Override
  public int activeOrder() {
    return 200;
  }

  @Override
  protected boolean doInitialize(ProfilerContext profilerContext) {
    AgentEnvService agentEnvService = profilerContext.getService(AgentEnvService.class);
    final Instrumentation instrumentation = agentEnvService.instrumentation();
    // With no Instrumentation nothing can be installed, so the method gives up and returns false
    // before any matcher is built.
    if (instrumentation == null) {
      LOGGER.info("Instrumentation missing, ProfilerClassLoadInterceptor enhance ignored!");
      return false;
    }

    // Starts from none() so that each prefix can be OR-ed on; the result matches a class whose
    // name starts with any listed prefix.
    ElementMatcher.Junction<TypeDescription> packageMatcher = ElementMatchers.none();
    for (String aPackage : ENHANCE_PACKAGES) {
      packageMatcher = packageMatcher.or(ElementMatchers.nameStartsWith(aPackage));
    }
    ConfigurationService configurationService = profilerContext.getService(ConfigurationService.class);
    // Configured prefixes extend the built-in list rather than replace it; a null or empty array
    // leaves only the two defaults.
    String[] packages = configurationService.get(ConfigKey.ENHANCE_CLASSLOADER);
    if (packages != null && packages.length > 0) {
      for (String aPackage : packages) {
        packageMatcher = packageMatcher.or(ElementMatchers.nameStartsWith(aPackage));
      }
    }

    // A type is rewritten only when it has ClassLoader among its super types and its name also
    // matches one of the prefixes.
    new AgentBuilder.Default()
        .type(ElementMatchers.hasSuperType(ElementMatchers.named("java.lang.ClassLoader")).and(packageMatcher))
        .transform(new AgentBuilder.Transformer() {
          @Override
          public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule module) {
            // Only the overload taking (String, boolean) is intercepted; loadClass(String) is left
            // unchanged by this transformer.
            return builder
              .method(ElementMatchers.named("loadClass").and(ElementMatchers.takesArguments(String.class, boolean.class)))
              .intercept(MethodDelegation.to(ClassLoaderInterceptor.class));
          }
        })
        .with(new Listener())
        .installOn(instrumentation);

    return true;
  }

  @Override
  protected void doShutdown() {
  }

  /**
   * Static delegation target; ByteBuddy binds the parameters of intercept by their annotations, so
   * it has no instance state.
   */
  public static class ClassLoaderInterceptor {

    /**
     * Prefixes whose classes must come from the agent loader rather than from the host loader that
     * received the request.
     */
    private static final String[] EVLERIX_PACKAGE_PREFIXES = {"com.jd.evlerix.profiler", "evlerix.shade."};

    private static boolean isEvlerixClass(String className) {
      for (String evlerixPackagePrefix : EVLERIX_PACKAGE_PREFIXES) {
        if (className.startsWith(evlerixPackagePrefix)) {
          return true;
        }
      }

      return false;
    }

    /**
     * zuper runs the original loadClass body and allArguments holds (name, resolve). For example,
     * "com.jd.evlerix.profiler.metric.AbstractKeyMetric" takes the agent branch, while
     * "org.example.Foo" falls through to zuper.call(). The boolean argument is not read on the
     * agent branch.
     */
    public static Class<?> intercept(@SuperCall Callable<Class<?>> zuper, @AllArguments Object[] allArguments) throws Exception {
      String name = (String) allArguments[0];
      if (isEvlerixClass(name)) {
        // Loads and initializes the class in AgentLoader's loader, so the host loader's own lookup
        // is skipped entirely for these names.
        return Class.forName(name, true, AgentLoader.getClassLoader());
      } else {
        return zuper.call();
      }
    }
  }

  /**
   * Only transformations and errors are acted on; discovery, ignore and completion events are
   * dropped.
   */
  private static class Listener implements AgentBuilder.Listener {

    @Override
    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {

    }

    @Override
    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
      LOGGER.info("enhance ClassLoader {}", typeDescription.getSimpleName());
    }

    @Override
    public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {

    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
      // Errors that are IllegalStateException with a "Cannot resolve type description" message are
      // dropped; every other failure is logged at warn with its loader and loaded flag.
      if (throwable instanceof IllegalStateException && throwable.getMessage().startsWith("Cannot resolve type description")) {
        // unresolvable types are not reported
        return;
      }
      LOGGER.warn("enhance ClassLoader {} error. classLoader={} loaded={}", typeName, classLoader, loaded, throwable);
    }

    @Override
    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {

    }
  }
}
