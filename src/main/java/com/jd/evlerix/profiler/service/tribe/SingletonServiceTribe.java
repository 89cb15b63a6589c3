/*
 * Holds at most one member for the given class. add always replaces the current value and always
 * returns true, and it logs a warning with the type name when an earlier value is overwritten.
 * remove clears the slot only when the argument equals the held member.
 */
package com.jd.evlerix.profiler.service.tribe;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;

public class SingletonServiceTribe implements ServiceTribe {

    public static final class Factory implements ServiceTribeFactory {
        @Override
        public ServiceTribe build(Class type) {
            return new SingletonServiceTribe(type);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SingletonServiceTribe.class);
    private final Class type;
    private Object theone;
    public SingletonServiceTribe(Class type) {
        this.type = type;
    }

    @Override
    public Object chief() {
        return theone;
    }

    @Override
    public List<Object> all() {
        // When nothing is held, this gives a one-element list containing null, not an empty list.
        return Collections.singletonList(theone);
    }

    @Override
    public boolean add(Object member) {
        if(theone != null){
            // The stored type is used only to name the service in this warning.
            LOGGER.warn("'{}' will be update. new={} old={}", type.getName(), member, theone);
        }
        // A null member is accepted and simply empties the slot.
        theone = member;
        return true;
    }

    @Override
    public boolean remove(Object member) {
        if(theone != null && theone.equals(member)){
            theone = null;
            return true;
        }else{
            return false;
        }
    }
}
