/*
 * Method annotation, kept at runtime, that marks a method for span collection. Its optional name
 * and metric tags both default to empty.
 */
package com.jd.evlerix.profiler.sdk.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在Interface、BaseClass上使用@PFTracing完成方法Span采集
 */
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PFTracing {

    String name() default "";

    String[] metricTags() default {};
}
