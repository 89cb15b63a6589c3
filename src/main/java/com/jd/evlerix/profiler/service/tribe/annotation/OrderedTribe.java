package com.jd.evlerix.profiler.service.tribe.annotation;

import com.jd.evlerix.profiler.service.tribe.OrderedServiceTribe;
import com.jd.evlerix.profiler.service.tribe.ServiceTribeType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * Types with this annotation keep several implementations sorted ascending by the given
 * comparator (which needs a no-arg constructor); the first one is the chief.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ServiceTribeType(OrderedServiceTribe.Factory.class)
public @interface OrderedTribe {

    Class<? extends Comparator> value();
}
