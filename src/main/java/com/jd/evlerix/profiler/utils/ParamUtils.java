package com.jd.evlerix.profiler.utils;

import com.jd.evlerix.profiler.common.util.StringUtil;
import com.jd.evlerix.profiler.logging.Logger;
import com.jd.evlerix.profiler.logging.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsing of URL-style parameter strings.
 */
public class ParamUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParamUtils.class);

    /**
     * Parses "k=v&amp;k2=v2" into a map, URL-decoding names and values with charset. A part without
     * '=' gets the value "", empty parts are skipped, a later duplicate name wins, and a part that
     * does not decode is logged and skipped. A null or empty string gives an empty map.
     *
     * @throws IllegalArgumentException if charset is not supported
     */
    public static Map<String, String> parseQueryString(String qs, String charset) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (StringUtil.isEmpty(qs)) {
            return params;
        }
        for (String part : qs.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("unsupported charset: " + charset, e);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("skip malformed parameter. param={} error={}", part, e.getMessage());
            }
        }
        return params;
    }
}
