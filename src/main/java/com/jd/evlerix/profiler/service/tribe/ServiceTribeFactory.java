/*
 * Builds a ServiceTribe for the class passed to build, and each factory shown here returns a new
 * tribe on every call.
 */
package com.jd.evlerix.profiler.service.tribe;

public interface ServiceTribeFactory {

    ServiceTribe build(Class type);

}
