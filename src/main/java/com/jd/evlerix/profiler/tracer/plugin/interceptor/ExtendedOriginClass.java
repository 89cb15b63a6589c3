/*
 * Gives enhanced objects one extra slot, read and written through the two accessors, plus static
 * Tools helpers that interceptors use to work with it. The get and set helpers cast without
 * checking, so an object that is not extended raises ClassCastException; the try variants skip
 * such objects silently. The atomic variants wrap the value in an AtomicReference, so
 * takeAtomicField's getAndSet hands the value to only the first caller holding that reference.
 */
package com.jd.evlerix.profiler.tracer.plugin.interceptor;

import java.util.concurrent.atomic.AtomicReference;

public interface ExtendedOriginClass {

    void setEvleRixField(Object evleRixField);

    Object getEvleRixField();

    class Tools {

        public static <T> T getField(Object extendOrigin) {
            return (T) ((ExtendedOriginClass) extendOrigin).getEvleRixField();
        }

        public static <T> T takeField(Object extendOrigin) {
            ExtendedOriginClass origin = (ExtendedOriginClass) extendOrigin;
            Object field = origin.getEvleRixField();
            // Clears the slot after reading it, so a second take on the same object returns null.
            origin.setEvleRixField(null);
            return (T) field;
        }

        public static <T> T takeAtomicField(Object extendOrigin) {
            AtomicReference<T> atomicReference = Tools.takeField(extendOrigin);
            // Returns null when no atomic field was set, or when the value was already taken.
            return atomicReference == null ? null : atomicReference.getAndSet(null);
        }

        public static void setField(Object extendOrigin, Object fieldValue) {
            ((ExtendedOriginClass) extendOrigin).setEvleRixField(fieldValue);
        }

        public static void trySetField(Object extendOrigin, Object fieldValue) {
            if (extendOrigin instanceof ExtendedOriginClass) {
                ((ExtendedOriginClass) extendOrigin).setEvleRixField(fieldValue);
            }
        }

        public static void setAtomicField(Object extendOrigin, Object fieldValue) {
            ((ExtendedOriginClass) extendOrigin).setEvleRixField(new AtomicReference<>(fieldValue));
        }

        public static void trySetAtomicField(Object extendOrigin, Object fieldValue) {
            if (extendOrigin instanceof ExtendedOriginClass) {
                ((ExtendedOriginClass) extendOrigin).setEvleRixField(new AtomicReference<>(fieldValue));
            }
        }
    }
}
