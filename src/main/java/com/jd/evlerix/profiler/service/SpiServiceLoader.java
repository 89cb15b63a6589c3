package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.consts.AddonTags;
import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.load.AddonLoader;
import com.jd.evlerix.profiler.load.AgentLoader;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Service loader over the "service" addons (META-INF/evlerix/service.addon) plus the instances
 * registered in code. Each service class yields one factory per tribe-annotated type of its
 * hierarchy (the class, its superclasses and all their interfaces); the factories of one addon
 * share a single, lazily created instance.
 */
public class SpiServiceLoader implements EvleRixServiceLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpiServiceLoader.class);

    private final List<Object> registeredServices = new ArrayList<Object>();

    /**
     * Registers a ready-made instance. Its synthetic addon is named after its class and tagged
     * basic, so it is registered in the first boot step without filtering.
     */
    public void register(Object service) {
        if (service != null) {
            registeredServices.add(service);
        }
    }

    /**
     * Registered instances come first, then the addons in file order. A class that fails to load
     * is logged and skipped.
     */
    @Override
    public Iterable<ServiceFactory> load() {
        List<ServiceFactory> factories = new ArrayList<ServiceFactory>();
        for (Object service : registeredServices) {
            Addon addon = Addon.parse(service.getClass().getName() + ";" + AddonTags.SERVICE_TYPE.key()
                    + "=" + AddonTags.ServiceTypes.BASIC.getType());
            addFactories(factories, addon, service.getClass(), new InstanceHolder(service.getClass(), service));
        }

        for (Addon addon : AddonLoader.load(AddonLoader.ADDON_TYPE_SERVICE)) {
            Class<?> serviceClass;
            try {
                serviceClass = AgentLoader.loadClass(addon.getClassName());
            } catch (Throwable e) {
                LOGGER.error("load service class error. addon={}", addon, e);
                continue;
            }
            addFactories(factories, addon, serviceClass, new InstanceHolder(serviceClass, null));
        }
        return factories;
    }

    private static void addFactories(List<ServiceFactory> factories, Addon addon, Class<?> serviceClass,
                                     InstanceHolder holder) {
        int count = 0;
        for (Class<?> type : hierarchy(serviceClass)) {
            if (ProfilerBootstrap.tribeAnnotation(type) != null) {
                factories.add(new SharedInstanceServiceFactory(addon, type, holder));
                count++;
            }
        }
        if (count == 0) {
            LOGGER.warn("service has no tribe-annotated type and will be ignored. addon={}", addon);
        }
    }

    /**
     * The class, then its superclasses, then their interfaces, each type once.
     */
    private static Set<Class<?>> hierarchy(Class<?> serviceClass) {
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        for (Class<?> type = serviceClass; type != null; type = type.getSuperclass()) {
            types.add(type);
        }
        List<Class<?>> pending = new ArrayList<Class<?>>(types);
        for (int i = 0; i < pending.size(); i++) {
            for (Class<?> anInterface : pending.get(i).getInterfaces()) {
                if (types.add(anInterface)) {
                    pending.add(anInterface);
                }
            }
        }
        return Collections.unmodifiableSet(types);
    }

    /**
     * Creates the instance on first use; a failure is logged once and then gives null.
     */
    private static final class InstanceHolder {

        private final Class<?> serviceClass;
        private Object instance;
        private boolean failed;

        private InstanceHolder(Class<?> serviceClass, Object instance) {
            this.serviceClass = serviceClass;
            this.instance = instance;
        }

        private synchronized Object get() {
            if (instance == null && !failed) {
                try {
                    instance = serviceClass.newInstance();
                } catch (Throwable e) {
                    failed = true;
                    LOGGER.error("create service instance error. class={}", serviceClass.getName(), e);
                }
            }
            return instance;
        }
    }

    private static final class SharedInstanceServiceFactory implements ServiceFactory {

        private final Addon addon;
        private final Class<?> type;
        private final InstanceHolder holder;

        private SharedInstanceServiceFactory(Addon addon, Class<?> type, InstanceHolder holder) {
            this.addon = addon;
            this.type = type;
            this.holder = holder;
        }

        @Override
        public Addon addon() {
            return addon;
        }

        @Override
        public Class type() {
            return type;
        }

        @Override
        public Object get() {
            return holder.get();
        }

        @Override
        public String toString() {
            return "ServiceFactory{type=" + type.getName() + ", addon=" + addon + "}";
        }
    }
}
