package com.jd.evlerix.profiler.sdk.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在Interface、BaseClass上面使用@AsyncTracing注解，所有SubClass的所打的时间用@Tracing注解完成方法Span采集
 *
 * @Deprecated 使用{@link com.jd.evlerix.profiler.sdk.trace.PFAsyncTracing}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
public @interface AsyncTracing {
}
