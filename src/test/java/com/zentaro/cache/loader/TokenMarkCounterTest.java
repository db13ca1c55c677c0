/*
 * Tests CacheToken, CacheMark and CacheCounter in db 5, all sharing one context and its default
 * pool. Tokens are stored as JSON under "TOKEN:session:<key>". Marks carry a TTL and a millisecond
 * timestamp. The counter sets its expiry only when its key has none.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.config.JedisPoolRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedisPool;

import static com.zentaro.cache.RedisTestSupport.config;
import static com.zentaro.cache.RedisTestSupport.jedis;
import static com.zentaro.cache.RedisTestSupport.startContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenMarkCounterTest {
    private static AnnotationConfigApplicationContext context;
    private static ShardedJedisPool pool;

    @BeforeAll
    static void start() {
        context = startContext(config("cache", 5));
        pool = context.getBean(JedisPoolRegistry.class).getDefaultPool();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void tokenStore() {
        CacheToken<String> tokens = context.getBean(CacheLoaderFactory.class).buildTokenLoader("session");
        tokens.set("alice", "t1");
        // set and get with no key use a separate key-less token.
        tokens.set("t0");
        assertEquals("t1", tokens.get("alice"));
        assertEquals("t0", tokens.get());
        try (Jedis jedis = jedis(5)) {
            assertEquals("\"t1\"", jedis.get("TOKEN:session:alice"));
        }
        tokens.del("alice");
        // del(null) removes the key-less token, so the get() below returns null.
        tokens.del(null);
        assertNull(tokens.get("alice"));
        assertNull(tokens.get());
    }

    @Test
    void markKeyedAndKeyLess() {
        // Marks expire after 30 seconds unless a TTL is given.
        CacheMark<String> marks = new CacheMark<>(pool, "seen", 30);
        marks.mark("a");
        // mark(10) marks the key-less entry for 10 seconds, while "a" keeps the default 30, so
        // ttl("a") > 10 and ttl() <= 10.
        marks.mark(10);
        assertTrue(marks.marked("a"));
        assertTrue(marks.marked());
        // The stored mark is the time of marking in milliseconds, so it is never later than now.
        assertTrue(marks.get() <= System.currentTimeMillis());
        assertTrue(marks.ttl("a") > 10 && marks.ttl() <= 10);
        marks.unmark("a");
        marks.unmark();
        assertFalse(marks.marked("a"));
        assertFalse(marks.marked());
    }

    @Test
    void counterSetsItsExpiryOnlyWhenItHasNone() {
        CacheCounter<String> counter = new CacheCounter<>(pool, "visits", 100);
        // incrBy returns the new total: 0 + 2 = 2, then 2 + 3 = 5.
        assertEquals(2L, counter.incrBy("page", 2));
        assertEquals(5L, counter.incrBy("page", 3));
        assertEquals(5L, counter.get("page"));
        // The key-less counter is separate from "page", so it starts from 0 and reaches 4.
        assertEquals(4L, counter.incrBy(4));
        assertEquals(4L, counter.get());
        try (Jedis jedis = jedis(5)) {
            // A TTL above 90 of the 100 seconds shows the expiry was set on the first increment.
            assertTrue(jedis.ttl("COUNTER:visits:page") > 90);
            jedis.expire("COUNTER:visits:page", 5);
            // The key already has an expiry, so this increment leaves the shortened 5 seconds in
            // place.
            counter.incrBy("page", 1);
            assertTrue(jedis.ttl("COUNTER:visits:page") <= 5);
            // As when the key expires between the existence check and the increment.
            jedis.persist("COUNTER:visits:page");
            // With no expiry on the key, this increment sets the full 100 seconds again, bringing
            // the TTL back above 90.
            counter.incrBy("page", 1);
            assertTrue(jedis.ttl("COUNTER:visits:page") > 90);
        }
    }
}
