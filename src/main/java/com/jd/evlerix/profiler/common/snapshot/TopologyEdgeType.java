/*
 * Byte-coded kinds of topology edge. match maps codes 1 to 4 to their constants and every other
 * byte, including 0, to UNKNOWN.
 */
package com.jd.evlerix.profiler.common.snapshot;

public enum TopologyEdgeType {

    //channel入口流量
    IN_BOUND((byte) 1),

    //channel inbound 第三方调用
    THIRD_PARTY_INVOKE((byte) 2),

    // server端因为一些原因统计不到，但是channel侧统计到的
    TRACELESS_IN_BOUND((byte) 3),

    //channel出口流量
    OUT_BOUND((byte) 4),

    UNKNOWN((byte) 0);

    private byte type;

    TopologyEdgeType(byte type) {
        this.type = type;
    }

    public byte type() {
        return this.type;
    }

    /**
     * The switch repeats the constructor codes by hand, so a new constant also needs a case here,
     * or it will match as UNKNOWN.
     */
    public static TopologyEdgeType match(byte type) {
        switch (type) {
            case 1 :
                return IN_BOUND;
            case 2 :
                return THIRD_PARTY_INVOKE;
            case 3 :
                return TRACELESS_IN_BOUND;
            case 4 :
                return OUT_BOUND;
            default:
                return UNKNOWN;
        }
    }
}
