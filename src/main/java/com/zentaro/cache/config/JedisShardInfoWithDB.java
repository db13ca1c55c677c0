/*
 * Shard description that also switches each new Redis connection to the configured database index.
 */
package com.zentaro.cache.config;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;

public class JedisShardInfoWithDB extends JedisShardInfo{

    public JedisShardInfoWithDB(RedisConfig redisConfig) {
        super(redisConfig.getHost(), redisConfig.getPort(), redisConfig.getTimeout());
        this.db = redisConfig.getDb();
    }

    private Integer db;

    @Override
    public Jedis createResource() {
        Jedis jedis = super.createResource();
        // SELECT runs before the connection is returned, so pooled commands hit that database.
        jedis.select(db);
        return jedis;
    }
}
