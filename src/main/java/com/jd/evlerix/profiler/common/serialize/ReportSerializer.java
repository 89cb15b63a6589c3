/*
 * Adds a short type id so each serializer can be looked up by number.
 */
package com.jd.evlerix.profiler.common.serialize;

public interface ReportSerializer extends EvleRixSerializer {

    short TYPE_KRYO = 1;

    short TYPE_PROTOBUF = 2;

    short TYPE_METRIC = 10;

    short type();
}
