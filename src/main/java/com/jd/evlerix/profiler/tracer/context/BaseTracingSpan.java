/*
 * Holds one span's reported data with protostuff @Tag field numbers, which set each field's number
 * in the encoded form, so renumbering a tag changes how stored or transmitted data maps to fields.
 * Setters return this for chaining. A start or elapsed time of -1 marks a value never set. The tag
 * and log maps are created on first write. The path is a run of 4-byte ints that toString decodes
 * for display.
 */
package com.jd.evlerix.profiler.tracer.context;

import com.jd.evlerix.profiler.common.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

import evlerix.shade.io.protostuff.Tag;

public class BaseTracingSpan {

    /**
     * 当前链路对应的组件id
     */
    @Tag(1)
    private int componentId;

    /**
     * span的id
     */
    @Tag(2)
    private int spanId;

    /**
     * 开始时间
     */
    @Tag(3)
    private long startTime = -1;

    /**
     * 耗时
     */
    @Tag(4)
    private long elapsedTime = -1;

    /**
     * 是否出错
     */
    @Tag(5)
    private boolean hasError = false;

    /**
     * 标签
     */
    @Tag(6)
    private Map<String, String> tags;

    /**
     * 日志
     */
    @Tag(7)
    private Map<String, String> logs;

    /**
     * host信息
     */
    @Tag(8)
    private String host;

    /**
     * 父span的id
     */
    @Tag(9)
    private int fatherSpanId;
    /**
     * 操作ID
     */
    @Tag(10)
    private int operationId;
    /**
     * 调用路径，每4个字节为一个int
     */
    @Tag(11)
    private byte[] path;

    /**
     * 上层span的id
     */
    @Tag(12)
    private int upperSpanId;

    /**
     * Returns the stored array itself, so changes made through it change this span's path.
     */
    public byte[] getPath() {
        return path;
    }

    public BaseTracingSpan setPath(byte[] path) {
        this.path = path;
        return this;
    }

    public int getComponentId() {
        return componentId;
    }

    public int getSpanId() {
        return spanId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public boolean isHasError() {
        return hasError;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, String> getLogs() {
        return logs;
    }

    public String getHost() {
        return host;
    }

    public int getFatherSpanId() {
        return fatherSpanId;
    }

    public int getOperationId() {
        return operationId;
    }

    public BaseTracingSpan setOperationId(int operationId) {
        this.operationId = operationId;
        return this;
    }

    /**
     * Reads the same flag as isHasError.
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * Creates the map on first use; writing an existing key overwrites its value.
     */
    public BaseTracingSpan tag(final String key, final String tagValue) {
        if (tags == null) {
            tags = new HashMap<String, String>();
        }
        tags.put(key, tagValue);
        return this;
    }

    public BaseTracingSpan log(final String key, final String value) {
        if (logs == null) {
            logs = new HashMap<String, String>();
        }
        logs.put(key, value);
        return this;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public BaseTracingSpan setHost(final String host) {
        this.host = host;
        return this;
    }

    public BaseTracingSpan setFatherSpanId(final int fatherSpanId) {
        this.fatherSpanId = fatherSpanId;
        return this;
    }

    public BaseTracingSpan setComponentId(final int componentId) {
        this.componentId = componentId;
        return this;
    }

    public BaseTracingSpan setSpanId(final int spanId) {
        this.spanId = spanId;
        return this;
    }

    public BaseTracingSpan setStartTime(final long startTime) {
        this.startTime = startTime;
        return this;
    }

    public BaseTracingSpan setElapsedTime(final long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public int getUpperSpanId() {
        return upperSpanId;
    }

    public BaseTracingSpan setUpperSpanId(int upperSpanId) {
        this.upperSpanId = upperSpanId;
        return this;
    }

    public BaseTracingSpan setHasError(final boolean hasError) {
        this.hasError = hasError;
        return this;
    }

    /**
     * Stores the given map itself, so later tag calls write into that map.
     */
    public BaseTracingSpan setTags(final Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public BaseTracingSpan setLogs(final Map<String, String> logs) {
        this.logs = logs;
        return this;
    }

    /**
     * Sets the error flag only; nothing here clears it except setHasError(false).
     */
    public BaseTracingSpan error() {
        hasError = true;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseTracingSpan{");
        sb.append("componentId=").append(componentId);
        sb.append(", spanId=").append(spanId);
        sb.append(", startTime=").append(startTime);
        sb.append(", elapsedTime=").append(elapsedTime);
        sb.append(", hasError=").append(hasError);
        sb.append(", tags=").append(tags);
        sb.append(", logs=").append(logs);
        sb.append(", host='").append(host).append('\'');
        sb.append(", fatherSpanId=").append(fatherSpanId);
        sb.append(", upperSpanId=").append(upperSpanId);
        sb.append(", path='").append(pathToString()).append('\'');
        sb.append(", opId='").append(operationId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reads the path four bytes at a time, so its length must be a multiple of 4, or arraycopy
     * throws; a path holding the ints 7 and 12 prints as 7->12.
     */
    private String pathToString(){
        if (path!=null){
            StringBuilder sb = new StringBuilder();
            int len = path.length;
            for(int index=0;index<len;index+=4){
                byte[] tmp=new byte[4];
                System.arraycopy(path,index,tmp,0,4);
                sb.append(ByteUtils.bytesToInt(tmp)).append("->");
            }
            //去掉末尾的"->"，空path时为空串
            return sb.length() < 2 ? "" : sb.substring(0,sb.length()-2);
        }
        // A null path prints as an empty string, the same as an empty one.
        return "";
    }
}
