package com.jd.evlerix.profiler.sdk.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在Interface、BaseClass上面使用@PFAsyncTracing注解，所有SubClass的所打的时间用@PFTracing注解完成方法Span采集
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PFAsyncTracing {
}
