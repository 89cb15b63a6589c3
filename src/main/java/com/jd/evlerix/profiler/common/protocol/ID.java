package com.jd.evlerix.profiler.common.protocol;

import evlerix.shade.io.protostuff.Tag;

/**
 * Id of a trace or trace node: the instance and application that issued it and a sequence number
 * unique within that instance. Serialized with Protostuff as part of TracingNode and encoded by
 * IDCodec in carriers.
 */
public class ID {

    /**
     * Stands for "no id" where a trace id is asked for outside a trace.
     */
    public static final ID NOOP = new ID(0, 0, 0L);

    @Tag(1)
    private int instanceId;

    @Tag(2)
    private int applicationId;

    @Tag(3)
    private long seq;

    public ID() {
    }

    public ID(int instanceId, int applicationId, long seq) {
        this.instanceId = instanceId;
        this.applicationId = applicationId;
        this.seq = seq;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public long getSeq() {
        return seq;
    }

    /**
     * The three parts joined by dots: instanceId.applicationId.seq.
     */
    public String toReadableString() {
        return instanceId + "." + applicationId + "." + seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ID)) {
            return false;
        }
        ID that = (ID) o;
        return instanceId == that.instanceId && applicationId == that.applicationId && seq == that.seq;
    }

    @Override
    public int hashCode() {
        int result = instanceId;
        result = 31 * result + applicationId;
        return 31 * result + (int) (seq ^ (seq >>> 32));
    }

    @Override
    public String toString() {
        return "ID{" + toReadableString() + "}";
    }
}
