/*
 * Checks that generateCacheKey joins the group, the prefix, the keys (joined by "-") and the
 * suffix with ":". A blank suffix and null keys are left out. The anonymous subclass needs no
 * body, so the method needs no overrides.
 */
package com.zentaro.cache.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CacheKeyGeneratorTest {

    @Test
    void groupPrefixKeysAndSuffix() {
        CacheKeyGenerator generator = new CacheKeyGenerator() {
        };
        assertEquals("CACHE:user:1-2:v", generator.generateCacheKey("CACHE", "user", "v", 1, 2));
        assertEquals("CACHE:user:1", generator.generateCacheKey("CACHE", "user", " ", 1));
        assertEquals("LOCK:user", generator.generateCacheKey("LOCK", "user", null));
    }
}
