package com.zentaro.cache;

import com.zentaro.cache.config.RedisConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Builds the library as a caller does, against the Redis named by -Dredis.host and -Dredis.port.
 * Each test class works in a db of its own, emptied when its context is made.
 */
public final class RedisTestSupport {
    public static final String HOST = System.getProperty("redis.host", "127.0.0.1");
    public static final int PORT = Integer.getInteger("redis.port", 6379);

    public static RedisConfig config(String key, int db) {
        RedisConfig config = new RedisConfig();
        config.setKey(key);
        config.setHost(HOST);
        config.setPort(PORT);
        config.setDb(db);
        return config;
    }

    /** A context holding the configs as beans and scanning com.zentaro.cache, not yet refreshed. */
    public static AnnotationConfigApplicationContext newContext(RedisConfig... configs) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        for (RedisConfig config : configs) {
            // Each config empties its own db before the context exists, so a test class starts
            // clean. Two configs on one db empty it twice.
            try (Jedis jedis = jedis(config.getDb())) {
                jedis.flushDB();
            }
            // Bean names follow key + "RedisConfig", so two configs with the same key would
            // collide.
            context.registerBean(config.getKey() + "RedisConfig", RedisConfig.class, () -> config);
        }
        // Left unrefreshed so callers can still change a config or add beans, as CacheLockTest
        // does.
        context.scan("com.zentaro.cache");
        return context;
    }

    public static AnnotationConfigApplicationContext startContext(RedisConfig... configs) {
        AnnotationConfigApplicationContext context = newContext(configs);
        context.refresh();
        return context;
    }

    public static Jedis jedis(int db) {
        // A plain connection outside any pool, with no password sent; the caller must close it.
        Jedis jedis = new Jedis(HOST, PORT);
        jedis.select(db);
        return jedis;
    }
}
