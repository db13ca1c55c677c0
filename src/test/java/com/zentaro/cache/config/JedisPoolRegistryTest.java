/*
 * Tests JedisPoolRegistry. It checks that the registry builds one pool for each RedisConfig bean,
 * stored under the config key, with the "cache" config as the default. Each pool's connections use
 * their config's db. Refresh fails when there are no configs or none keyed "cache". A configured
 * password is used when a connection is made. Each test builds and closes its own context.
 */
package com.zentaro.cache.config;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisException;

import static com.zentaro.cache.RedisTestSupport.config;
import static com.zentaro.cache.RedisTestSupport.jedis;
import static com.zentaro.cache.RedisTestSupport.newContext;
import static com.zentaro.cache.RedisTestSupport.startContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JedisPoolRegistryTest {

    @Test
    void buildsOnePoolPerConfigSelectingItsDb() {
        try (AnnotationConfigApplicationContext context = startContext(config("cache", 1), config("other", 2))) {
            JedisPoolRegistry registry = context.getBean(JedisPoolRegistry.class);
            assertEquals(2, registry.size());
            // The default pool and the default config are both the ones keyed "cache".
            assertEquals(registry.get("cache"), registry.getDefaultPool());
            assertEquals("cache", registry.getDefaultConfig().getKey());
            assertEquals(2, registry.getConfig("other").getDb());

            ShardedJedisPool other = registry.get("other");
            ShardedJedis shardedJedis = other.getResource();
            shardedJedis.set("registry-key", "v");
            // The ShardedJedis goes back to the pool through returnResource rather than being
            // closed.
            other.returnResource(shardedJedis);
            // Reading with plain Jedis shows the write reached db 2, the "other" config's db, and
            // did not reach db 1.
            try (Jedis db1 = jedis(1); Jedis db2 = jedis(2)) {
                assertEquals("v", db2.get("registry-key"));
                assertFalse(db1.exists("registry-key"));
            }
        }
    }

    @Test
    void startupNeedsAConfigKeyedCache() {
        // A context with no configs at all fails at refresh, and so does one whose only config has
        // a key other than "cache".
        BeanCreationException none = assertThrows(BeanCreationException.class, () -> newContext().refresh());
        assertTrue(none.getMessage().contains("No bean of RedisConfig provided"));
        BeanCreationException noCache = assertThrows(BeanCreationException.class,
                () -> newContext(config("other", 2)).refresh());
        assertTrue(noCache.getMessage().contains("RedisConfig bean with key 'cache' is required"));
    }

    @Test
    void connectionsAuthenticateWithThePassword() {
        RedisConfig config = config("cache", 1);
        // The pool is built without error at refresh; the wrong password only fails when a
        // connection is taken with getResource.
        config.setPassword("not-configured-on-the-server");
        try (AnnotationConfigApplicationContext context = startContext(config)) {
            assertThrows(JedisException.class, () -> context.getBean(JedisPoolRegistry.class).getDefaultPool().getResource());
        }
    }
}
