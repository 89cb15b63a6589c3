package com.jd.evlerix.profiler.common.protocol;

import java.util.Map;

import evlerix.shade.io.protostuff.Tag;

/**
 * Alarm report (report type 3), sent Protostuff-serialized.
 */
public class TAlarm {

    @Tag(1)
    private String name;

    @Tag(2)
    private String message;

    @Tag(3)
    private long timestamp;

    @Tag(4)
    private Map<String, String> tags;

    public TAlarm() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }
}
