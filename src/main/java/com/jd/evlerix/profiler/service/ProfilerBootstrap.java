package com.jd.evlerix.profiler.service;

import com.jd.evlerix.profiler.consts.AddonTags;
import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;
import com.jd.evlerix.profiler.service.tribe.ServiceTribe;
import com.jd.evlerix.profiler.service.tribe.ServiceTribeType;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers the services of a loader into one tribe per service type and runs their lifecycle.
 * Boot has two steps: the addons tagged service_type=basic are registered without filtering and
 * initialized first (configuration, scheduling, the load filters); then the other addons that
 * every ServiceLoadFilter accepts are registered and initialized. Within a step all instances are
 * registered before any is initialized, and initialization runs in ascending activeOrder, ties in
 * loader (addon file) order.
 */
public class ProfilerBootstrap implements ProfilerContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilerBootstrap.class);

    private static final Comparator<ActivityService> ACTIVE_ORDER_COMPARATOR = new Comparator<ActivityService>() {
        @Override
        public int compare(ActivityService s1, ActivityService s2) {
            return Integer.compare(s1.activeOrder(), s2.activeOrder());
        }
    };

    private final Map<Class<?>, ServiceTribe> tribes = new ConcurrentHashMap<Class<?>, ServiceTribe>();

    /**
     * Every instance seen so far, with whether it may be registered (Optional.available()).
     */
    private final Map<Object, Boolean> instances = new IdentityHashMap<Object, Boolean>();

    /**
     * Initialized activity services, in initialization order.
     */
    private final List<ActivityService> activityServices = new CopyOnWriteArrayList<ActivityService>();

    private final AtomicBoolean booted = new AtomicBoolean(false);
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    private volatile boolean running;

    /**
     * Runs at most once.
     */
    public void boot(EvleRixServiceLoader serviceLoader) {
        if (!booted.compareAndSet(false, true)) {
            return;
        }
        Map<Addon, List<ServiceFactory>> basicAddons = new LinkedHashMap<Addon, List<ServiceFactory>>();
        Map<Addon, List<ServiceFactory>> otherAddons = new LinkedHashMap<Addon, List<ServiceFactory>>();
        for (ServiceFactory factory : serviceLoader.load()) {
            Map<Addon, List<ServiceFactory>> target = isBasic(factory.addon()) ? basicAddons : otherAddons;
            List<ServiceFactory> factories = target.get(factory.addon());
            if (factories == null) {
                factories = new ArrayList<ServiceFactory>();
                target.put(factory.addon(), factories);
            }
            factories.add(factory);
        }

        LOGGER.info("boot basic services. addons={}", basicAddons.size());
        initialize(register(basicAddons, false));
        LOGGER.info("boot services. addons={}", otherAddons.size());
        initialize(register(otherAddons, true));
        running = true;
        LOGGER.info("profiler services booted. activityServices={}", activityServices.size());
    }

    /**
     * Shuts every initialized activity service down once, in reverse initialization order.
     */
    public void shutdown() {
        if (!shutdown.compareAndSet(false, true)) {
            return;
        }
        running = false;
        for (int i = activityServices.size() - 1; i >= 0; i--) {
            ActivityService service = activityServices.get(i);
            try {
                service.shutdown();
            } catch (Throwable e) {
                LOGGER.error("shutdown service error. service={}", service.getClass().getName(), e);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        ServiceTribe tribe = tribes.get(type);
        return tribe == null ? null : (T) tribe.chief();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getAllService(Class<T> type) {
        ServiceTribe tribe = tribes.get(type);
        // An empty singleton tribe lists one null element, so emptiness is judged by the chief.
        if (tribe == null || tribe.chief() == null) {
            return Collections.emptyList();
        }
        return (Collection<T>) Collections.unmodifiableList(tribe.all());
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * The annotation on the type whose own annotation type carries {@link ServiceTribeType}, or
     * null when the type is not a service type.
     */
    static Annotation tribeAnnotation(Class<?> type) {
        for (Annotation annotation : type.getDeclaredAnnotations()) {
            if (annotation.annotationType().isAnnotationPresent(ServiceTribeType.class)) {
                return annotation;
            }
        }
        return null;
    }

    private static boolean isBasic(Addon addon) {
        return AddonTags.ServiceTypes.BASIC.getType().equals(addon.getRawTag(AddonTags.SERVICE_TYPE.key(), null));
    }

    /**
     * Adds the instance of each accepted addon to the tribe of every type its factories name, and
     * returns the new activity services in loader order.
     */
    private List<ActivityService> register(Map<Addon, List<ServiceFactory>> addons, boolean filter) {
        Collection<ServiceLoadFilter> filters = filter
                ? getAllService(ServiceLoadFilter.class) : Collections.<ServiceLoadFilter>emptyList();
        List<ActivityService> registered = new ArrayList<ActivityService>();
        for (Map.Entry<Addon, List<ServiceFactory>> entry : addons.entrySet()) {
            if (!isPass(entry.getKey(), filters)) {
                continue;
            }
            for (ServiceFactory factory : entry.getValue()) {
                Object instance = factory.get();
                if (instance == null || !isAvailable(instance, entry.getKey())) {
                    continue;
                }
                ServiceTribe tribe = getOrCreateTribe(factory.type());
                if (tribe == null) {
                    continue;
                }
                tribe.add(instance);
                if (instance instanceof ActivityService && !registered.contains(instance)) {
                    registered.add((ActivityService) instance);
                }
            }
        }
        return registered;
    }

    private boolean isPass(Addon addon, Collection<ServiceLoadFilter> filters) {
        for (ServiceLoadFilter filter : filters) {
            try {
                if (!filter.filterServiceAddon(addon)) {
                    LOGGER.info("service filtered. addon={} filter={}", addon, filter.getClass().getName());
                    return false;
                }
            } catch (Throwable e) {
                LOGGER.error("filter service error, service skipped. addon={} filter={}", addon,
                        filter.getClass().getName(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Asks an Optional instance once whether it is available; every other instance is.
     */
    private boolean isAvailable(Object instance, Addon addon) {
        Boolean available = instances.get(instance);
        if (available == null) {
            available = Boolean.TRUE;
            if (instance instanceof Optional) {
                try {
                    available = ((Optional) instance).available();
                } catch (Throwable e) {
                    LOGGER.error("check service availability error. addon={}", addon, e);
                    available = Boolean.FALSE;
                }
                if (!available) {
                    LOGGER.info("service not available, skipped. addon={}", addon);
                }
            }
            instances.put(instance, available);
        }
        return available;
    }

    private ServiceTribe getOrCreateTribe(Class<?> type) {
        ServiceTribe tribe = tribes.get(type);
        if (tribe != null) {
            return tribe;
        }
        Annotation annotation = tribeAnnotation(type);
        if (annotation == null) {
            LOGGER.warn("not a service type, ignored. type={}", type.getName());
            return null;
        }
        try {
            ServiceTribeType tribeType = annotation.annotationType().getAnnotation(ServiceTribeType.class);
            tribe = tribeType.value().newInstance().build(type);
        } catch (Throwable e) {
            LOGGER.error("create service tribe error. type={}", type.getName(), e);
            return null;
        }
        tribes.put(type, tribe);
        return tribe;
    }

    /**
     * Initializes the services in ascending activeOrder; the sort is stable, so ties keep loader
     * order. A failing service is logged and the others still run.
     */
    private void initialize(List<ActivityService> services) {
        List<ActivityService> ordered = new ArrayList<ActivityService>(services);
        Collections.sort(ordered, ACTIVE_ORDER_COMPARATOR);
        for (ActivityService service : ordered) {
            if (activityServices.contains(service)) {
                continue;
            }
            activityServices.add(service);
            try {
                service.initialize(this);
                LOGGER.info("service initialized. service={} activeOrder={} ready={}",
                        service.getClass().getName(), service.activeOrder(), service.isReady());
            } catch (Throwable e) {
                LOGGER.error("initialize service error. service={} activeOrder={}",
                        service.getClass().getName(), service.activeOrder(), e);
            }
        }
    }
}
