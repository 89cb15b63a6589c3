/*
 * A runtime marker for types whose services are grouped by SimpleServiceTribe, so several distinct
 * implementations can coexist with the first one as chief.
 */
package com.jd.evlerix.profiler.service.tribe.annotation;

import com.jd.evlerix.profiler.service.tribe.ServiceTribeType;
import com.jd.evlerix.profiler.service.tribe.SimpleServiceTribe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ServiceTribeType(SimpleServiceTribe.Factory.class)
public @interface SimpleTribe {
}
