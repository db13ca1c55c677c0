/*
 * Tests CacheLoader against Redis db 3. The helper's miss loader records each key list it is asked
 * for in asked and answers "v" + key, so tests can check exactly which keys missed. Values are
 * stored as JSON strings under "CACHE:<prefix>:<key>". Each test uses its own prefix, so entries
 * don't leak between tests that share the context.
 */
package com.zentaro.cache.loader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

import static com.zentaro.cache.RedisTestSupport.config;
import static com.zentaro.cache.RedisTestSupport.jedis;
import static com.zentaro.cache.RedisTestSupport.startContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheLoaderTest {
    private static AnnotationConfigApplicationContext context;
    private static CacheLoaderFactory factory;
    /**
     * With JUnit's default lifecycle a new instance is made for each test method, so asked starts
     * empty in every test.
     */
    private final List<List<Integer>> asked = new ArrayList<>();

    @BeforeAll
    static void start() {
        context = startContext(config("cache", 3));
        factory = context.getBean(CacheLoaderFactory.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private CacheLoader<Integer> loader(String prefix) {
        return factory.buildCacheLoader("cache", prefix, 60, keys -> {
            asked.add(keys);
            return keys.stream().collect(Collectors.toMap(Function.identity(), key -> "v" + key));
        }, String.class);
    }

    @Test
    void readsThroughAskingOnlyForMissedKeys() {
        CacheLoader<Integer> loader = loader("read");
        assertEquals("v1", loader.get(1));
        assertEquals(ImmutableList.of("v1", "v2"), loader.getList(ImmutableList.of(1, 2)));
        assertEquals("v1", loader.get(1));
        // Trace: get(1) misses and asks for [1]; getList([1, 2]) misses only 2 and asks for [2];
        // the second get(1) is a hit. So asked is [[1], [2]].
        assertEquals(ImmutableList.of(ImmutableList.of(1), ImmutableList.of(2)), asked);
        try (Jedis jedis = jedis(3)) {
            // The raw Redis value carries JSON quotes because values are serialized as JSON.
            assertEquals("\"v2\"", jedis.get("CACHE:read:2"));
        }
        long ttl = loader.ttl(2);
        // The TTL is in seconds and stays within the 60 given at build.
        assertTrue(ttl > 0 && ttl <= 60);
    }

    @Test
    void setEvictAndFlush() {
        CacheLoader<Integer> loader = loader("write");
        loader.set(1, "set");
        loader.set(2, "set");
        loader.set(3, "set");
        assertEquals("set", loader.get(1));
        // With true, listRedisKeys gives the keys without the "CACHE:write:" part.
        assertEquals(ImmutableSet.of("1", "2", "3"), loader.listRedisKeys("*", true));
        loader.evict(1);
        loader.evictList(ImmutableList.of(2));
        // Trace: 3 is still set. The evicted keys 1 and 2 are reloaded together in one miss-loader
        // call, [1, 2], and the results come back in request order.
        assertEquals(ImmutableList.of("set", "v1", "v2"), loader.getList(ImmutableList.of(3, 1, 2)));
        loader.flushAll();
        assertTrue(loader.listRedisKeys().isEmpty());
        assertEquals(ImmutableList.of(ImmutableList.of(1, 2)), asked);
    }

    @Test
    void keyLessEntryLoadsWithNoKeys() {
        // When given an empty key list, the miss loader answers under key 0. This is what
        // get(null) asks for, and the value is stored at "CACHE:single" with no key part.
        CacheLoader<Integer> loader = factory.buildCacheLoader("cache", "single", 0,
                keys -> keys.isEmpty() ? Map.of(0, "one") : Map.of(), String.class);
        assertEquals("one", loader.get(null));
        try (Jedis jedis = jedis(3)) {
            assertEquals("\"one\"", jedis.get("CACHE:single"));
        }
        loader.evict(null);
        // A loader built only with a prefix and type gets null here, so evict(null) removed the
        // key-less entry and nothing reloads it.
        assertNull(factory.buildCacheLoader("cache", "single", String.class).get(null));
    }

    @Test
    void failingMissLoaderIsNotAMiss() {
        CacheLoader<Integer> loader = factory.buildCacheLoader("cache", "failing", 0, keys -> {
            throw new IllegalArgumentException("database down");
        }, String.class);
        // An exception from the miss loader comes out as IllegalStateException instead of being
        // treated as a miss.
        assertThrows(IllegalStateException.class, () -> loader.get(1));
    }

    @Test
    void unknownConfigKeyFailsAtBuild() {
        // An unknown config key fails when the loader is built, not at its first read.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> factory.buildCacheLoader("nope", "p", String.class));
        assertEquals("Redis config + [nope] not found!", e.getMessage());
    }
}
