/*
 * Builds Redis keys as group:prefix, then the keys joined with '-', then a non-blank suffix; for
 * example (CACHE, user, v2, 7, 9) gives CACHE:user:7-9:v2.
 */
package com.zentaro.cache.config;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public interface CacheKeyGenerator {

    default String generateCacheKey (String group, String prefix, String suffix, Object ...keys) {
        String cacheKey = group + ":" + prefix;
        if (keys.length > 0) {
            cacheKey += ":" + Arrays.stream(keys).reduce((x, y) -> x + "-" + y).get();
        }
        if (StringUtils.isNotBlank(suffix)) {
            cacheKey += ":" + suffix;
        }
        return cacheKey;
    }
}
