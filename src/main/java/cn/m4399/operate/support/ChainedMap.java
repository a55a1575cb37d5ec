package cn.m4399.operate.support;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered key-value pairs, joined into text with a pattern for each pair.
 */
public class ChainedMap {
    private final Map<String, String> pairs = new LinkedHashMap<>();

    public ChainedMap chain(String key, String value) {
        this.pairs.put(key, value);
        return this;
    }

    /**
     * @param fmt a String.format pattern taking the key then the value, such as "%s=%s"
     * @param sep put between two pairs
     */
    public String string(String fmt, String sep) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> pair : this.pairs.entrySet()) {
            if (builder.length() > 0) {
                builder.append(sep);
            }
            builder.append(String.format(fmt, pair.getKey(), pair.getValue()));
        }
        return builder.toString();
    }
}
