/*
 * Runtime annotation on types choosing an InterceptorScope, defaulting to CLASSLOADER_SINGLETON,
 * and bound to SingletonServiceTribe.Factory through ServiceTribeType.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import com.jd.evlerix.profiler.service.tribe.ServiceTribeType;
import com.jd.evlerix.profiler.service.tribe.SingletonServiceTribe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ServiceTribeType(SingletonServiceTribe.Factory.class)
public @interface Scope {

	/**
	 * Repeats the value() default so code can read it without an annotation instance.
	 */
	public static final InterceptorScope DEFAULT = InterceptorScope.CLASSLOADER_SINGLETON;

	InterceptorScope value() default InterceptorScope.CLASSLOADER_SINGLETON;

}
