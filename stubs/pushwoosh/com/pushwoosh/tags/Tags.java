package com.pushwoosh.tags;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push service SDK's tags, with just what the app calls.
 */
public class Tags {
    private final Map<String, String> values = new HashMap<>();

    public static Tags stringTag(String key, String value) {
        Tags tags = new Tags();
        tags.values.put(key, value);
        return tags;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
