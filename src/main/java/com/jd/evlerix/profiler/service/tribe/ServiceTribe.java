package com.jd.evlerix.profiler.service.tribe;

import java.util.List;

/**
 * Holds the implementations registered for one service type; the chief is the one handed out as
 * the service.
 */
public interface ServiceTribe {

    Object chief();

    List<Object> all();

    boolean add(Object member);

    boolean remove(Object member);
}
