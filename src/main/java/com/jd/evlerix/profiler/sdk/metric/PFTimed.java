/*
 * Method annotation, kept at runtime, that asks for timing metrics, with an optional metric name
 * and tags.
 */
package com.jd.evlerix.profiler.sdk.metric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作用于方法上，使得该方法将会执行耗时及指标
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PFTimed {

    String name() default "";

    /**
     * 一组tag数组，metrics可以根据Tag进行维度拆分
     */
    String[] metricTags() default {};
}
