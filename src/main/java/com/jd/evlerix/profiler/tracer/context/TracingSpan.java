package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.tracer.Component;

import java.util.Map;

/**
 * Span接口
 * 用户通过实现{@link TracingSpan}进行自定义的Span
 */
public interface TracingSpan {
    /**
     * 添加Span的Tag
     *
     * @param key   tag的name
     * @param value tag的值
     * @return this
     */
    TracingSpan tag(String key, String value);

    /**
     * 添加Span的Log
     *
     * @param key   log的name
     * @param value log的值
     * @return this
     */
    TracingSpan log(String key, String value);

    /**
     * 添加Span的Log（Error标记）
     *
     * @param key   log的name
     * @param value log的值
     * @return this
     */
    TracingSpan log(String key, Throwable value);

    /**
     * 当前Span的组件信息
     * <p>
     * see {@link com.jd.evlerix.profiler.common.tracer.BuiltInComponent}
     *
     * @return 组件
     */
    Component getComponent();

    /**
     * * * * * * * Getters  * * * * * * *
     */

    /**
     * 获取Span id
     *
     * @return span id
     */
    int getSpanId();

    /**
     * 获取耗时
     * 只能在Span结束后调用
     *
     * @return 耗时，单位纳秒
     */
    long getElapsedTime();

    /**
     * 是否标记为错误
     *
     * @return true 错误，false 正常
     */
    boolean hasError();

    Map<String, String> getTags();

    Map<String, String> getLogs();

    String getHost();

    int getFatherSpanId();

    int getOperationId();

    byte[] getPath();

    /**
     * * * * * * * Setters  * * * * * * *
     */

    TracingSpan setStartNano(long startNano);

    /**
     * Setters return the span itself so calls can be chained.
     */
    TracingSpan setSpanId(int id);

    TracingSpan setPath(byte[] path);

    TracingSpan setHost(String host);

    /**
     * fatherSpanId links this span to its parent span within the same node.
     */
    TracingSpan setFatherSpanId(int fatherSpanId);

    /**
     * 标记为错误
     *
     * @return this
     */
    TracingSpan error();

    boolean isAvailable();
}
