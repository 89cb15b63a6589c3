/*
 * Carries trace propagation context: trace id, trace node id, span id, carrier path, report flag,
 * user baggage, app id and operation id. Values are set through chained setters or the static
 * create. CarrierCodec turns the carrier into raw bytes or a Base64 string, depending on the
 * converter passed. Equality covers every field, while the hash uses only the primitive ones.
 */
package com.jd.evlerix.profiler.common.protocol;

import com.jd.evlerix.profiler.common.codec.CarrierCodec;

public class ContextCarrier{

    public static final String HEADER = "evlerix";

    private ID traceId;

    private ID traceNodeId;

    private int spanId;

    private CarrierPath path;

    private boolean report = false;

    /**
     * user data
     */
    private Baggage baggage;

    /**
     * 应用id
     */
    private int appId;
    /**
     * 操作id
     */
    private int opId;

    public int getAppId() {
        return appId;
    }

    public ContextCarrier setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public CarrierPath getPath() {
        // Never returns null, since an unset path reads as the shared empty path.
        if (path == null)
            return CarrierPaths.EMPTY;
        return path;
    }

    public boolean isReport() {
        return report;
    }

    public ContextCarrier setReport(boolean report) {
        this.report = report;
        return this;
    }

    public ContextCarrier setPath(CarrierPath path) {
        this.path = path;
        return this;
    }

    public ContextCarrier setTraceId(ID traceId) {
        this.traceId = traceId;
        return this;
    }

    public ContextCarrier setTraceNodeId(ID traceNodeId) {
        this.traceNodeId = traceNodeId;
        return this;
    }

    public ContextCarrier setSpanId(int spanId) {
        this.spanId = spanId;
        return this;
    }

    public int getOpId() {
        return opId;
    }

    public ContextCarrier setOpId(int opId) {
        this.opId = opId;
        return this;
    }

    /**
     * encode to bytes
     *
     * @return the encoded carrier
     */
    public byte[] encode2Bytes() {
        return CarrierCodec.encode(this, CarrierCodec.NOOP_CONVERTER);
    }

    public String encode2Base64Str() {
        return CarrierCodec.encode(this, CarrierCodec.BASE64_CONVERTER);
    }


    public ID getTraceId() {
        return traceId;
    }

    public ID getTraceNodeId() {
        return traceNodeId;
    }

    public int getSpanId() {
        return spanId;
    }

    /**
     * Returns false both when no baggage was set and when the set one is empty. Baggage.isEmpty
     * does not decode stored bytes, so neither does this check.
     */
    public boolean hasBaggage() {
        return baggage != null && !baggage.isEmpty();
    }

    public void setBaggage(Baggage baggage) {
        this.baggage = baggage;
    }

    public Baggage getBaggage() {
        // Creates an empty Baggage on the first call so callers can put entries without a null
        // check. The new baggage is non-null but still reads as absent for hasBaggage.
        if (baggage == null)
            baggage = new Baggage();
        return baggage;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContextCarrier))
            return false;

        ContextCarrier target = (ContextCarrier) obj;
        // Baggage counts as equal when neither side has entries, even if one is null and the other
        // an empty object; otherwise Baggage.equals decides. Paths are compared through
        // CarrierPath.equals on the stored fields.
        return equals(traceId, target.traceId) &&
                equals(traceNodeId, target.traceNodeId) &&
                spanId == target.spanId &&
                report == target.report &&
                ((!hasBaggage() && !target.hasBaggage()) || equals(baggage, target.baggage)) &&
                equals(path, target.path) &&
                appId == target.appId &&
                opId == target.opId;
    }

    /**
     * Two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Uses only the primitive fields compared in equals, so equal carriers always hash alike.
     */
    @Override
    public int hashCode() {
        int result = spanId;
        result = 31 * result + (report ? 1 : 0);
        result = 31 * result + appId;
        result = 31 * result + opId;
        return result;
    }

    public String toString() {
        // Shows only the path's segment count. Baggage prints through Baggage.toString, which
        // decodes stored bytes, or as null when unset.
        return "ContextCarrier("
                + " report=" + report
                + " traceId=" + traceId
                + " traceNodeId=" + traceNodeId
                + " spanId=" + spanId
                + " path=" + getPath().size()
                + " baggage=" + baggage
                + " appId=" + appId
                + " opId=" + opId
                + " )";
    }

    /**
     * Assigns the fields directly. appId and opId are unboxed into int fields, so passing null for
     * either throws NullPointerException. A null path is kept as is and later read as EMPTY by
     * getPath.
     */
    public static ContextCarrier create(ID traceId, ID traceNodeId, int spanId, CarrierPath path, boolean report, Baggage baggage, Integer appId, Integer opId) {
        ContextCarrier contextCarrier = new ContextCarrier();
        contextCarrier.traceId = traceId;
        contextCarrier.traceNodeId = traceNodeId;
        contextCarrier.spanId = spanId;
        contextCarrier.report = report;
        contextCarrier.path = path;
        contextCarrier.baggage = baggage;
        contextCarrier.appId = appId;
        contextCarrier.opId = opId;
        return contextCarrier;
    }
}
