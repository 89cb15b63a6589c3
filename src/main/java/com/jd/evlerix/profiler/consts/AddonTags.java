/*
 * Shared tag keys for the service type and the Java version, plus an enum whose single constant
 * BASIC returns the string "basic" from getType().
 */
package com.jd.evlerix.profiler.consts;

import com.jd.evlerix.profiler.utils.SmartKey;

public class AddonTags {

    public static final SmartKey<String> SERVICE_TYPE = SmartKey.ofString("service_type");
    public static final SmartKey<String> JAVA_VERSION = SmartKey.ofString("java_version");

    public enum ServiceTypes {
        BASIC("basic");

        private String type;

        ServiceTypes(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
