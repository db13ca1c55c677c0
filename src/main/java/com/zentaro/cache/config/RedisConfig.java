package com.zentaro.cache.config;

import lombok.Data;

/**
 * Settings of one Redis server, declared once per server as a bean; JedisPoolRegistry builds a
 * pool for each, keyed by key. Only key, host and port need to be set.
 */
@Data
public class RedisConfig {
    private String key;
    private String host;
    private Integer port;
    private String password;
    private Integer timeout = 2000;
    /**
     * The logical database that the pool's connections select. The tests give each test class a db
     * of its own.
     */
    private Integer db = 0;
    private Integer maxIdle = 8;
    private Integer maxTotal = 8;
    private Long maxWaitMillis = -1L;
    private Boolean testOnBorrow = false;
}
