/*
 * Holds one traced operation: its component, operation name and ids, how long it ran between
 * start() and finish(), and tags, logs and an error flag set through chainable setters. export()
 * copies all of it into a BaseTracingSpan, with the start time made relative to a benchmark the
 * caller passes in. A shared no-op instance overrides every mutator to do nothing and reports
 * isAvailable() false, so code holding it can make the same calls with no effect. Nothing here is
 * synchronized, and the tag and log maps are created only on the first tag() or log() call.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.tracer.BuiltInComponent;
import com.jd.evlerix.profiler.common.tracer.Component;
import com.jd.evlerix.profiler.common.util.SystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TracingSpanContext implements TracingSpan {

    private final Component component;
    private final String operationName;

    /**
     * 获取一个 NOOP 单例
     *
     * @return
     */
    public static TracingSpanContext noopInstance() {
        // The holder class is initialized only on the first call, so the shared no-op span is
        // built lazily and exactly once by the JVM's class-initialization rules.
        return NoopInstanceHolder.NOOP_INSTANCE;
    }

    private static final class NoopInstanceHolder {
        /**
         * Uses component UNKNOWN, operation id 0 and span id 0. Getters that are not overridden,
         * such as getHost(), getSpanId() and getStartNano(), return the base defaults: null, 0 and
         * -1.
         */
        private static final TracingSpanContext NOOP_INSTANCE = new TracingSpanContext(BuiltInComponent.UNKNOWN, "unknown", 0, 0) {
            @Override
            public TracingSpanContext start() {
                return this;
            }

            @Override
            public TracingSpanContext finish() {
                return this;
            }

            @Override
            public boolean isAvailable() {
                return false;
            }

            // Ignoring the value means getAttribute() on this instance always returns null.
            @Override
            public void setAttribute(Object attribute) {
            }

            @Override
            public TracingSpanContext error() {
                return this;
            }

            @Override
            public TracingSpanContext tag(String key, String tagValue) {
                return this;
            }

            @Override
            public TracingSpanContext log(String key, String value) {
                return this;
            }

            @Override
            public TracingSpan log(String key, Throwable cause) {
                return this;
            }

            @Override
            public TracingSpanContext setSpanId(int spanId) {
                return this;
            }

            @Override
            public TracingSpanContext setHasError(boolean hasError) {
                return this;
            }

            // Returns an empty map rather than null, unlike a fresh real span, whose getTags() is
            // null until a tag is added.
            @Override
            public Map<String, String> getTags() {
                return Collections.emptyMap();
            }

            @Override
            public TracingSpanContext setTags(Map<String, String> tags) {
                return this;
            }

            @Override
            public Map<String, String> getLogs() {
                return Collections.emptyMap();
            }

            @Override
            public TracingSpanContext setStartNano(long startNano) {
                return this;
            }

            @Override
            public TracingSpanContext setLogs(Map<String, String> logs) {
                return this;
            }

            @Override
            public TracingSpanContext setHost(String host) {
                return this;
            }

            @Override
            public TracingSpanContext setFatherSpanId(int fatherSpanId) {
                return this;
            }

            @Override
            public TracingSpanContext setPath(byte[] path) {
                return this;
            }

            @Override
            public TracingSpanContext setUpperSpanId(int upperSpanId) {
                return this;
            }

            // This is the one no-op method that fails instead of doing nothing, so callers must
            // check isAvailable() before exporting.
            @Override
            public BaseTracingSpan export(long benchmarkNano) {
                throw new UnsupportedOperationException("NoopInstance not support export");
            }
        };
    }

    /**
     * -1 means "not started"; finish() only measures when this is above zero.
     */
    private long startNano = -1L;
    /**
     * Stays -1 when finish() is never called, or when it runs without a positive start time.
     */
    private long elapsedTime = -1L;

    private final int operationId;
    /**
     * Untyped slot for caller data; getAttribute() casts it back to whatever type the caller asks
     * for.
     */
    private Object attribute;

    /**
     * 构造一个 TracingSpan
     *
     * @param component     所属组件
     * @param operationName 操作名称
     */
    public TracingSpanContext(Component component, String operationName, int operationId, int spanId) {
        this.component = component;
        this.operationName = operationName;
        this.operationId = operationId;
        // spanId is declared near the end of the class, which Java allows; it is the only id here
        // that a setter can change later.
        this.spanId = spanId;
    }

    @Override
    public Component getComponent() {
        return component;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * 开启计时
     */
    public TracingSpanContext start() {
        // Calling start() again resets the start, so only the last start() counts toward
        // elapsedTime.
        startNano = SystemClock.nanoTime();
        return this;
    }

    public long getStartNano() {
        return startNano;
    }

    /**
     * 单独设置开始时间
     *
     * @param startNano
     * @return
     */
    @Override
    public TracingSpanContext setStartNano(long startNano) {
        // Lets a caller supply a start time instead of reading the clock. finish() still subtracts
        // it from SystemClock.nanoTime(), so the value must come from that same clock.
        this.startNano = startNano;
        return this;
    }

    /**
     * 结束计时, 获取 elapsedTime
     */
    public TracingSpanContext finish() {
        // Example: start at 1000 and finish at 1800 gives elapsedTime 800. With startNano still
        // -1, or set to 0, elapsedTime is left unchanged.
        if (startNano > 0L) {
            elapsedTime = SystemClock.nanoTime() - startNano;
        }
        return this;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }

    @Override
    public boolean hasError() {
        return this.hasError;
    }

    @Override
    public TracingSpanContext error() {
        // Sets the flag only; setHasError() is the way to clear it again.
        this.hasError = true;
        return this;
    }

    @Override
    public int getOperationId() {
        return this.operationId;
    }

    @Override
    public TracingSpanContext tag(String key, String tagValue) {
        // The map is created on first use, so a span that is never tagged keeps tags null and
        // getTags() returns null.
        if (tags == null) {
            tags = new HashMap<String, String>();
        }
        tags.put(key, tagValue);
        return this;
    }

    @Override
    public TracingSpanContext log(String key, String value) {
        // Same lazy creation as tags. A repeated key overwrites the earlier value, because HashMap
        // keeps one value per key.
        if (logs == null) {
            logs = new HashMap<String, String>();
        }
        logs.put(key, value);
        return this;
    }

    @Override
    public TracingSpan log(String key, Throwable cause) {
        // Stores the message, a newline, then the full printed stack trace under one key. A null
        // message becomes the text "null", and a null cause throws NullPointerException.
        StringWriter stackTrace = new StringWriter();
        cause.printStackTrace(new PrintWriter(stackTrace));
        this.log(key, cause.getMessage() + "\n" + stackTrace);
        return this;
    }

    @Override
    public int getSpanId() {
        return this.spanId;
    }

    @Override
    public TracingSpanContext setSpanId(int spanId) {
        // Unlike operationId, the span id can be reassigned after construction.
        this.spanId = spanId;
        return this;
    }

    public boolean isHasError() {
        return hasError;
    }

    public TracingSpanContext setHasError(boolean hasError) {
        this.hasError = hasError;
        return this;
    }

    @Override
    public Map<String, String> getTags() {
        return this.tags;
    }

    public TracingSpanContext setTags(Map<String, String> tags) {
        // Replaces the whole map, including any tags already added. A later tag() writes into the
        // map passed here.
        this.tags = tags;
        return this;
    }

    @Override
    public Map<String, String> getLogs() {
        return logs;
    }

    public TracingSpanContext setLogs(Map<String, String> logs) {
        this.logs = logs;
        return this;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public TracingSpanContext setHost(String host) {
        this.host = host;
        return this;
    }

    @Override
    public int getFatherSpanId() {
        return this.fatherSpanId;
    }

    @Override
    public TracingSpanContext setFatherSpanId(int fatherSpanId) {
        this.fatherSpanId = fatherSpanId;
        return this;
    }

    @Override
    public byte[] getPath() {
        return this.path;
    }

    @Override
    public TracingSpanContext setPath(byte[] path) {
        this.path = path;
        return this;
    }

    public int getUpperSpanId() {
        return upperSpanId;
    }

    public TracingSpanContext setUpperSpanId(int upperSpanId) {
        this.upperSpanId = upperSpanId;
        return this;
    }

    public void setAttribute(Object attribute) {
        this.attribute = attribute;
    }

    /**
     * The cast is unchecked, so a type mismatch shows up as ClassCastException where the caller
     * uses the result, not here.
     */
    public <T> T getAttribute() {
        if (attribute == null) {
            return null;
        }
        return (T) attribute;
    }

    public BaseTracingSpan export(long benchmarkNano) {
        BaseTracingSpan baseTracingSpan = new BaseTracingSpan();
        baseTracingSpan.setPath(this.path);
        baseTracingSpan.setOperationId(this.operationId);
        baseTracingSpan.setHost(this.host);
        baseTracingSpan.setFatherSpanId(this.fatherSpanId);
        baseTracingSpan.setComponentId(this.component.id());
        baseTracingSpan.setSpanId(this.spanId);
        // Example: startNano 1500 and benchmarkNano 1000 give a start time of 500. Elapsed time is
        // copied as-is, because it is already a duration.
        baseTracingSpan.setStartTime(this.startNano - benchmarkNano);
        baseTracingSpan.setElapsedTime(this.elapsedTime);
        baseTracingSpan.setUpperSpanId(this.upperSpanId);
        baseTracingSpan.setHasError(this.hasError);
        // The tags and logs fields are handed over as they are, so they can be null if the span
        // was never tagged or logged.
        baseTracingSpan.setTags(this.tags);
        baseTracingSpan.setLogs(this.logs);
        return baseTracingSpan;
    }

    private int spanId;
    /**
     * Defaults to false, and only error() or setHasError() change it.
     */
    private boolean hasError = false;
    private Map<String, String> tags;
    private Map<String, String> logs;

    private String host;             // 主机地址
    private int fatherSpanId;        // 父span序号
    private byte[] path;             // 从该span的开始到根span的父span id几何
    private int upperSpanId;          // 该span在所有节点中的序号
}
