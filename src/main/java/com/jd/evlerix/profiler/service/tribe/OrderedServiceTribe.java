package com.jd.evlerix.profiler.service.tribe;

import com.jd.evlerix.profiler.service.tribe.annotation.OrderedTribe;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds any number of distinct members sorted ascending by the comparator of the type's
 * {@link OrderedTribe}; members that compare equal keep the order they were added in. The chief
 * is the first member.
 */
public class OrderedServiceTribe implements ServiceTribe {

    public static final class Factory implements ServiceTribeFactory {
        @Override
        public ServiceTribe build(Class type) {
            OrderedTribe orderedTribe = (OrderedTribe) type.getAnnotation(OrderedTribe.class);
            if (orderedTribe == null) {
                throw new IllegalArgumentException("missing @OrderedTribe on " + type.getName());
            }
            try {
                return new OrderedServiceTribe(orderedTribe.value().newInstance());
            } catch (Exception e) {
                throw new IllegalArgumentException("create comparator error. type=" + type.getName(), e);
            }
        }
    }

    private final Comparator<Object> comparator;

    /**
     * Copy-on-write, so readers iterating all() never see a half-done insert.
     */
    private final List<Object> members = new CopyOnWriteArrayList<Object>();

    @SuppressWarnings("unchecked")
    public OrderedServiceTribe(Comparator<?> comparator) {
        this.comparator = (Comparator<Object>) comparator;
    }

    @Override
    public Object chief() {
        // Read once: the list may change between an isEmpty check and get(0).
        Object[] snapshot = members.toArray();
        return snapshot.length == 0 ? null : snapshot[0];
    }

    @Override
    public List<Object> all() {
        return Collections.unmodifiableList(members);
    }

    @Override
    public synchronized boolean add(Object member) {
        if (member == null || members.contains(member)) {
            return false;
        }
        // Insert after the last member that does not sort after the new one, so ties keep the
        // order of addition.
        int index = members.size();
        while (index > 0 && comparator.compare(members.get(index - 1), member) > 0) {
            index--;
        }
        members.add(index, member);
        return true;
    }

    @Override
    public synchronized boolean remove(Object member) {
        return member != null && members.remove(member);
    }
}
