package com.jd.evlerix.profiler.common.protocol;

/**
 * One message of the legacy Codec framing: version, data type (see TransportMsgType) and data.
 */
public class TransportMsg {

    private byte version;
    private byte dataType;
    private byte[] data;

    public TransportMsg() {
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
