/*
 * Supplies a reusable Disruptor ring-buffer slot for one value. The factory fills the buffer with
 * empty events, the translator stores each published value into a slot, and take hands the value
 * out while clearing the slot.
 */
package com.jd.evlerix.profiler.utils;

import evlerix.shade.com.lmax.disruptor.EventFactory;
import evlerix.shade.com.lmax.disruptor.EventTranslatorOneArg;

public class QueueEvent<T> {

    private T data;

    public QueueEvent() {
    }

    public static <T> EventFactory<QueueEvent<T>> factory() {

        // Each call to newInstance returns a fresh empty event.
        return new EventFactory<QueueEvent<T>>() {
            @Override
            public QueueEvent<T> newInstance() {
                return new QueueEvent<T>();
            }
        };
    }

    public static <T> EventTranslatorOneArg<QueueEvent<T>, T> translator() {
        return new EventTranslatorOneArg<QueueEvent<T>, T>() {
            @Override
            public void translateTo(QueueEvent<T> queueEvent, long sequence, T data) {
                // The sequence number is ignored, and any previous value in the slot is
                // overwritten.
                queueEvent.data = data;
            }
        };
    }

    /**
     * Clears the slot after reading, so a second take returns null and the slot no longer
     * references the value.
     */
    public T take() {
        T node = data;
        data = null;
        return node;
    }

    @Override
    public String toString() {
        if (data == null) {
            return "QueueEvent(null)";
        }
        return "QueueEvent(" + data.toString() + ")";
    }
}
