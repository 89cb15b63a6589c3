/*
 * A meta-annotation, kept at runtime, that marks an annotation type with the ServiceTribeFactory
 * class used to build its tribe. SimpleTribe and SingletonTribe each carry it to choose their kind
 * of tribe.
 */
package com.jd.evlerix.profiler.service.tribe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceTribeType {

    Class<? extends ServiceTribeFactory> value();

}
