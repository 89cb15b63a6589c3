/*
 * Creates interceptor instances for a class name as seen from a given class loader. load
 * normalizes the loader, looks up a cached InstanceSupplier under a key made from the class name
 * and the loader's identity, and on a miss takes LOAD_LOCK to reuse or create the
 * InterceptorClassLoader for that loader, runs the registered InterceptorEnvironmentInitializer
 * services on a new one, loads the class through it and picks a supplier from its Scope
 * annotations. Nothing here removes entries from either static map, so cached suppliers and
 * loaders stay for the life of the class.
 */
package com.jd.evlerix.profiler.load;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.InterceptorEnvironmentInitializer;
import com.jd.evlerix.profiler.service.ProfilerContext;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.InterceptorScope;
import com.jd.evlerix.profiler.tracer.plugin.interceptor.Scope;
import com.jd.evlerix.profiler.utils.CollectionUtils;
import com.jd.evlerix.profiler.utils.ReflectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 拦截器加载器
 */
public class InterceptorLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterceptorLoader.class);

    /**
     * Key example: class com.a.Foo under a loader of type com.b.AppLoader with identity hash 1f
     * gives "com.a.Foo|com.b.AppLoader@1f".
     */
    private static final Map<String, InstanceSupplier> INTERCEPTOR_SUPPLIER_CACHE =
            new ConcurrentHashMap<String, InstanceSupplier>();

    /**
     * Maps an upper loader to its InterceptorClassLoader; a plain HashMap that is read and written
     * only while LOAD_LOCK is held.
     */
    private static final Map<ClassLoader, InterceptorClassLoader> INTERCEPTOR_CLASS_LOADERS =
            new HashMap<ClassLoader, InterceptorClassLoader>();

    private static final Lock LOAD_LOCK = new ReentrantLock();

    /*
     * Loads interceptor classes with InterceptorClassLoader corresponding to the upperClassLoarder.
     */
    @SuppressWarnings("unchecked")
    public static <T> T load(String className, ClassLoader classLoader, ProfilerContext profilerContext)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Delegates with no extra class matcher.
        return (T) load(className, classLoader, null, profilerContext);
    }

    @SuppressWarnings("unchecked")
    public static <T> T load(
            String className, ClassLoader classLoader, ClassNameMatcher interceptorClassMatcher,
            ProfilerContext profilerContext)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {

        // A null argument falls back to the loader that loaded InterceptorLoader.
        if (classLoader == null) {
            classLoader = InterceptorLoader.class.getClassLoader();
        }
        // A call made from plugin code passes the InterceptorClassLoader itself; unwrapping it to
        // the upper loader shares that loader's cache entries instead of nesting a second
        // InterceptorClassLoader.
        if (classLoader instanceof InterceptorClassLoader) {
            classLoader = ((InterceptorClassLoader) classLoader).getUpperClassLoader();
        }

        final String supplierKey = getSupplierKey(className, classLoader);
        InstanceSupplier supplier = INTERCEPTOR_SUPPLIER_CACHE.get(supplierKey);
        // Lock-free read first; the repeated read under LOAD_LOCK keeps two threads from building
        // suppliers for the same key.
        if (supplier == null) {
            LOAD_LOCK.lock();
            try {
                supplier = INTERCEPTOR_SUPPLIER_CACHE.get(supplierKey);
                if (supplier == null) {
                    InterceptorClassLoader interceptorClassLoader = INTERCEPTOR_CLASS_LOADERS.get(classLoader);
                    if (interceptorClassLoader == null) {
                        interceptorClassLoader = InterceptorClassLoader.create(classLoader);
                        INTERCEPTOR_CLASS_LOADERS.put(classLoader, interceptorClassLoader);

                        // Initializers run only when a new InterceptorClassLoader is made, before
                        // any interceptor class is loaded through it; a failing initializer is
                        // logged and the rest still run.
                        for (InterceptorEnvironmentInitializer initializer :
                                profilerContext.getAllService(InterceptorEnvironmentInitializer.class)) {
                            try {
                                initializer.onNewInterceptorClassloader(interceptorClassLoader);
                            } catch (Exception ex) {
                                LOGGER.error(
                                        "invoke InterceptorEnvironmentInitializer with new InterceptorClassloader error.", ex);
                            }
                        }
                    }

                    // The matcher is added only on a cache miss, so a matcher passed for a key
                    // that is already cached is not registered.
                    if (interceptorClassMatcher != null) {
                        interceptorClassLoader.addInterceptorClassMatcher(interceptorClassMatcher);
                    }

                    // Loading through the child loader sends the name through its loadClass
                    // routing, and the class is initialized at this point.
                    supplier = getInstanceSupplier(Class.forName(className, true, interceptorClassLoader));
                    INTERCEPTOR_SUPPLIER_CACHE.put(supplierKey, supplier);
                }
            } finally {
                LOAD_LOCK.unlock();
            }
        }
        // A singleton supplier returns the same object on every call; a multi-instance supplier
        // builds a new one each call.
        return (T) supplier.get();
    }

    private static String getSupplierKey(String className, ClassLoader classLoader) {
        final Class<? extends ClassLoader> loaderClass = classLoader.getClass();
        return className + "|"
                + loaderClass.getName() + "@" + Integer.toHexString(System.identityHashCode(classLoader));
    }

    private static InstanceSupplier getInstanceSupplier(Class<?> clazz)
            throws InstantiationException, IllegalAccessException {
        InterceptorScope scope;
        final List<Scope> scopeAnnotations = ReflectUtils.searchAllAnnotation(clazz, Scope.class);
        // With no Scope annotation found, Scope.DEFAULT is used.
        if (CollectionUtils.isEmpty(scopeAnnotations)) {
            scope = Scope.DEFAULT;
        } else {
            scope = scopeAnnotations.get(0).value();
            for (int i = 1, len = scopeAnnotations.size(); i < len; i++) {
                final InterceptorScope tempScope = scopeAnnotations.get(i).value();
                if (scope.compareTo(tempScope) <= 0) {
                    continue;
                }
                // keep the scope declared first in the enum
                scope = tempScope;
            }
        }

        // Only these two scopes map to suppliers; any other value throws before the cache put, so
        // the next load for the key tries again.
        switch (scope) {
            case CLASSLOADER_SINGLETON:
                return new SingletonSupplier(clazz);
            case INTERCEPT_POINT:
                return new MultiInstanceSupplier(clazz);
            default:
                throw new RuntimeException("unsupported interceptor scope. scope=" + scope);
        }
    }

    private interface InstanceSupplier {

        Object get() throws IllegalAccessException, InstantiationException;
    }

    /**
     * Creates its single instance eagerly in the constructor, so a failing no-argument constructor
     * surfaces from load and nothing is cached for the key.
     */
    private static class SingletonSupplier implements InstanceSupplier {

        private final Object instance;

        private SingletonSupplier(Class<?> clazz) throws IllegalAccessException, InstantiationException {
            this.instance = clazz.newInstance();
        }

        @Override
        public Object get() {
            return instance;
        }
    }

    /**
     * Keeps only the class and calls its no-argument constructor on each get, so each load call
     * returns a fresh interceptor.
     */
    private static class MultiInstanceSupplier implements InstanceSupplier {

        private final Class<?> clazz;

        private MultiInstanceSupplier(Class<?> clazz) {
            this.clazz = clazz;
        }

        @Override
        public Object get() throws IllegalAccessException, InstantiationException {
            return clazz.newInstance();
        }
    }
}
