/*
 * Tests class names; Strict accepts only a name equal to the one it was built with, so a null
 * argument never matches. Strict.get does a lock-free cache read, then a second read under the
 * CACHE lock before creating, so concurrent callers for one name share a single instance.
 */
package com.jd.evlerix.profiler.load;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ClassNameMatcher {

    boolean match(String className);

    class Strict implements ClassNameMatcher {

        private static final Map<String, Strict> CACHE = new ConcurrentHashMap<String, Strict>();

        public static Strict get(String className) {
            Strict strictMatcher = CACHE.get(className);

            if (strictMatcher == null) {
                synchronized (CACHE) {
                    strictMatcher = CACHE.get(className);

                    if (strictMatcher == null) {
                        strictMatcher = new Strict(className);
                        CACHE.put(className, strictMatcher);
                    }
                }
            }

            return strictMatcher;
        }

        private final String className;

        public Strict(String className) {
            this.className = className;
        }

        @Override
        public boolean match(String className) {
            return this.className.equals(className);
        }
    }
}
