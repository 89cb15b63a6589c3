package com.jd.evlerix.profiler.sdk.metric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作用于实现了{@link Gauges}的类上，该类的实例被创建后将其注册为指标
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PFGauge {

    /**
     * 指标名，为空时使用"类名.getValue"
     */
    String name() default "";

    /**
     * 一组tag数组，metrics可以根据Tag进行维度拆分
     */
    String[] metricTags() default {};
}
