package com.jd.evlerix.profiler.sdk.metric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作用于方法上，计数器
 * 注：InternalPfinder并不推荐使用该注解，使用{@link PFTimed}可以使得数据更加准确
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PFCount {

    /**
     * 指标名
     */
    String name() default "";

    /**
     * 一组tag数组，metrics可以根据Tag进行维度拆分
     */
    String[] metricTags() default {};
}
