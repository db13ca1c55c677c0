/*
 * Tests CacheLock in Redis db 6. ifLocked runs its consumer only when it wins the lock and
 * releases the lock afterwards, even when the consumer throws. When the lock is already held, the
 * chained otherwise handler gets the error instead. Lock keys are "LOCK:<prefix>:<key>", or
 * "LOCK:<prefix>" with no key. getLock and releaseLock take a Redisson write lock on the server of
 * the config named by confKey. ran collects what consumers and handlers receive.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.config.JedisPoolRegistry;
import com.zentaro.cache.config.RedisConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

import static com.zentaro.cache.RedisTestSupport.config;
import static com.zentaro.cache.RedisTestSupport.jedis;
import static com.zentaro.cache.RedisTestSupport.newContext;
import static com.zentaro.cache.RedisTestSupport.startContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheLockTest {
    private static AnnotationConfigApplicationContext context;
    private final List<Object> ran = new ArrayList<>();

    @BeforeAll
    static void start() {
        context = startContext(config("cache", 6));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void factoryLockRunsTheConsumerReleasesAndTakesTheWriteLock() {
        CacheLock<String> lock = context.getBean(CacheLoaderFactory.class).buildLockLoader("job");
        long before = System.currentTimeMillis();
        // On success the consumer receives a Long that is later than before, which is checked as a
        // millisecond time.
        lock.ifLocked("a", value -> ran.add(value)).otherwise(ran::add);
        lock.ifLocked(value -> ran.add("key-less 1")).otherwise(ran::add);
        // Taking the key-less lock a second time succeeds, so the first ifLocked released it.
        lock.ifLocked(value -> ran.add("key-less 2")).otherwise(ran::add);
        assertEquals(3, ran.size());
        assertTrue((Long) ran.get(0) > before);
        assertEquals(List.of("key-less 1", "key-less 2"), ran.subList(1, 3));
        try (Jedis jedis = jedis(6)) {
            assertFalse(jedis.exists("LOCK:job:a"));
            assertFalse(jedis.exists("LOCK:job"));
        }
        lock.getLock("factory-lock-test");
        lock.releaseLock("factory-lock-test");
    }

    @Test
    void heldLockRunsOtherwiseAndAThrowingConsumerStillReleases() {
        CacheLock<String> lock = context.getBean(CacheLoaderFactory.class).buildLockLoader("job");
        // The inner ifLocked on the same key runs while the outer still holds it, so only the
        // otherwise handler runs and records "held".
        lock.ifLocked("b", outer -> lock.ifLocked("b", inner -> ran.add("inner")).otherwise(error -> ran.add("held")));
        assertEquals(List.of("held"), ran);
        // The consumer's exception comes out unchanged, and the later win on "c" shows the lock
        // was released anyway.
        assertThrows(IllegalStateException.class, () -> lock.ifLocked("c", value -> {
            throw new IllegalStateException();
        }));
        lock.ifLocked("c", value -> ran.add("won again"));
        assertEquals(List.of("held", "won again"), ran);
    }

    @Test
    void redissonWriteLockFromTheConfKeysServer() {
        RedisConfig unreachable = config("cache", 6);
        AnnotationConfigApplicationContext lockContext = newContext(unreachable, config("locks", 6));
        // The port is changed after registration but before refresh. The bean supplier returns
        // this same object, so the default pool points at an unreachable port. The db flush in
        // newContext uses HOST and PORT, so it is not affected.
        unreachable.setPort(1);
        lockContext.registerBean(CacheLock.class, () -> {
            CacheLock<String> lock = new CacheLock<>(lockContext.getBean(JedisPoolRegistry.class).getDefaultPool(), "rw");
            // confKey "locks" sends getLock to that config's server instead of the unreachable
            // pool passed to the constructor.
            lock.setConfKey("locks");
            return lock;
        });
        lockContext.refresh();
        CacheLock<?> lock = lockContext.getBean(CacheLock.class);
        try (lockContext; Jedis jedis = jedis(0)) {
            lock.getLock("cache-lock-test");
            // The Redisson lock hash is read from db 0, not the configs' db 6, and holds mode
            // "write".
            assertEquals("write", jedis.hget("cache-lock-test", "mode"));
            assertTrue(jedis.pttl("cache-lock-test") > 0);
            lock.releaseLock("cache-lock-test");
            assertFalse(jedis.exists("cache-lock-test"));
        }
    }
}
