/*
 * Each static factory pairs a property name with an anonymous Converter for one target type, from
 * plain strings to durations rescaled between time units. Callers pass the raw property text to
 * convert, which hands a non-null value to that Converter and turns any RuntimeException it throws
 * into a logged warning that names the key. Both fields are final.
 */
package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Typed configuration key: the property name it is looked up by and the conversion of the raw
 * string value. A missing (null) or unconvertible value converts to null.
 */
public class SmartKey<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartKey.class);

    public static SmartKey<String> ofString(String key) {
        return new SmartKey<String>(key, new Converter<String, String>() {
            @Override
            public String convert(String raw) {
                return raw;
            }
        });
    }

    public static SmartKey<Integer> ofInteger(String key) {
        return new SmartKey<Integer>(key, new Converter<String, Integer>() {
            @Override
            public Integer convert(String raw) {
                // After trimming, only a plain decimal int passes: " 12 " gives 12, while "12s" or
                // "3000000000" throws, and convert then yields null.
                return Integer.valueOf(raw.trim());
            }
        });
    }

    public static SmartKey<Boolean> ofBoolean(String key) {
        return new SmartKey<Boolean>(key, new Converter<String, Boolean>() {
            @Override
            public Boolean convert(String raw) {
                // Never throws: only "true", ignoring case, gives true; any other text, such as
                // "yes" or "1", gives false rather than null.
                return Boolean.valueOf(raw.trim());
            }
        });
    }

    public static SmartKey<URI> ofUri(String key) {
        return new SmartKey<URI>(key, new Converter<String, URI>() {
            @Override
            public URI convert(String raw) {
                return URI.create(raw.trim());
            }
        });
    }

    /**
     * Splits the trimmed value on splitRegex and drops empty parts; an empty value gives an empty
     * array.
     */
    public static SmartKey<String[]> ofStringArray(String key, final String splitRegex) {
        return new SmartKey<String[]>(key, new Converter<String, String[]>() {
            @Override
            public String[] convert(String raw) {
                List<String> parts = new ArrayList<String>();
                // Parts are not trimmed one by one, so "a,, b" with regex "," gives "a" and " b".
                for (String part : raw.trim().split(splitRegex)) {
                    if (!part.isEmpty()) {
                        parts.add(part);
                    }
                }
                return parts.toArray(new String[parts.size()]);
            }
        });
    }

    /**
     * The configured number is a duration in unit from; the key gives it in unit to, e.g. with
     * SECONDS and MILLISECONDS the value "10" gives 10000.
     */
    public static SmartKey<Integer> ofTimeSize(String key, final TimeUnit from, final TimeUnit to) {
        return new SmartKey<Integer>(key, new Converter<String, Integer>() {
            @Override
            public Integer convert(String raw) {
                // TimeUnit.convert saturates at the long limits rather than overflowing; negatives
                // pass through, so "-2" from SECONDS to MILLISECONDS gives -2000.
                long converted = to.convert(Long.parseLong(raw.trim()), from);
                // Guards the cast below, which would wrap: 3000000 seconds is 3000000000
                // milliseconds, above Integer.MAX_VALUE.
                if (converted > Integer.MAX_VALUE || converted < Integer.MIN_VALUE) {
                    throw new IllegalArgumentException("time size out of int range: " + converted + " " + to);
                }
                return (int) converted;
            }
        });
    }

    private final String key;

    private final Converter<String, T> converter;

    private SmartKey(String key, Converter<String, T> converter) {
        this.key = key;
        this.converter = converter;
    }

    public String key() {
        return key;
    }

    public T convert(String raw) {
        // Returning before the try keeps an absent property from being logged as invalid.
        if (raw == null) {
            return null;
        }
        // Only RuntimeException is caught, so an Error thrown by a converter still propagates to
        // the caller.
        try {
            return converter.convert(raw);
        } catch (RuntimeException e) {
            LOGGER.warn("invalid config value, ignored. key={} value={} error={}", key, raw, e.toString());
            return null;
        }
    }

    @Override
    public String toString() {
        return "SmartKey[" + key + "]";
    }
}
