package com.zentaro.common.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects entries, null keys included, and hands them out as a map of the caller's types.
     */
    public static class Builder {
        private final Map<Object, Object> map = new HashMap<>();

        public Builder with(Object key, Object value) {
            map.put(key, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <K, V> Map<K, V> build() {
            // Returns the builder's own map, not a copy, so later with calls show in maps already
            // built. The cast is unchecked: a wrong type fails only when an entry is read.
            return (Map<K, V>) map;
        }
    }
}
