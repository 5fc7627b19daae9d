package com.pushwoosh;

import com.pushwoosh.tags.Tags;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push service's SDK, with just what the app calls: it keeps the tags set on this
 * device instead of sending them to the push service.
 */
public class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();

    private final Map<String, String> tags = new HashMap<>();

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void setTags(Tags tags) {
        this.tags.putAll(tags.getValues());
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
