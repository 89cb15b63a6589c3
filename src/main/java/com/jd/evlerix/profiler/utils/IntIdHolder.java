package com.jd.evlerix.profiler.utils;

/**
 * IdHolder whose id is an int; getId is meaningful only while isAvailable is true.
 */
public interface IntIdHolder extends IdHolder {

    /**
     * Never available, name "" and id -1 (the unassigned id of NamedIntIdHolder).
     */
    IntIdHolder NOOP = new IntIdHolder() {
        @Override
        public int getId() {
            return -1;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public String toString() {
            return "IntIdHolder.NOOP";
        }
    };

    int getId();
}
