/*
 * A runtime marker for types that hold a single service through SingletonServiceTribe, so a later
 * registration replaces the earlier one with a warning.
 */
package com.jd.evlerix.profiler.service.tribe.annotation;

import com.jd.evlerix.profiler.service.tribe.ServiceTribeType;
import com.jd.evlerix.profiler.service.tribe.SingletonServiceTribe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ServiceTribeType(SingletonServiceTribe.Factory.class)
public @interface SingletonTribe {
}
