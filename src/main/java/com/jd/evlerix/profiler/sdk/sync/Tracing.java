/*
 * Deprecated method annotation kept at runtime. It carries an optional span name and metric tags,
 * the same members as PFTracing.
 */
package com.jd.evlerix.profiler.sdk.sync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Deprecated 使用{@link com.jd.evlerix.profiler.sdk.trace.PFTracing}
 */
@Deprecated
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Tracing {

    String name() default "";

    String[] metricTags() default {};
}
