package com.jd.evlerix.profiler.load;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line of an addon file: {@code name=<class name>} optionally followed by {@code ;tag=value}
 * pairs, e.g. {@code config-service=com.x.ConfigurationServiceImpl;service_type=basic}. A first
 * part without '=' is a bare class name, which is then also the name. Parts are trimmed.
 */
public class Addon {

    private static final String PART_SEPARATOR = ";";

    private static final char VALUE_SEPARATOR = '=';

    private final String name;

    private final String className;

    private final Map<String, String> tags;

    private Addon(String name, String className, Map<String, String> tags) {
        this.name = name;
        this.className = className;
        this.tags = tags;
    }

    /**
     * Never returns null and never throws: a line that cannot name a class yields an addon whose
     * class fails to load later. A tag without '=' has the empty value; a repeated tag keeps the
     * last value.
     */
    public static Addon parse(String line) {
        String[] parts = (line == null ? "" : line).split(PART_SEPARATOR);
        String head = parts.length == 0 ? "" : parts[0].trim();
        String name;
        String className;
        int separatorIndex = head.indexOf(VALUE_SEPARATOR);
        if (separatorIndex < 0) {
            className = head;
            name = head;
        } else {
            name = head.substring(0, separatorIndex).trim();
            className = head.substring(separatorIndex + 1).trim();
            if (name.isEmpty()) {
                name = className;
            }
        }

        Map<String, String> tags = new LinkedHashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.isEmpty()) {
                continue;
            }
            int index = part.indexOf(VALUE_SEPARATOR);
            if (index < 0) {
                tags.put(part, "");
            } else {
                tags.put(part.substring(0, index).trim(), part.substring(index + 1).trim());
            }
        }
        return new Addon(name, className, Collections.unmodifiableMap(tags));
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Returns the raw value of the tag, or dflt when the line does not carry it.
     */
    public String getRawTag(String tag, String dflt) {
        String value = tags.get(tag);
        return value == null ? dflt : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Addon)) {
            return false;
        }
        Addon addon = (Addon) o;
        return name.equals(addon.name) && className.equals(addon.className) && tags.equals(addon.tags);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + className.hashCode();
        result = 31 * result + tags.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Addon{name='" + name + "', className='" + className + "', tags=" + tags + "}";
    }
}
