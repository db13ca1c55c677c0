/*
 * Named cache groups whose names form the first segment of Redis keys, as CacheCounter does with
 * COUNTER; each carries a description, and DEFAULT_GROUP equals CACHE's name.
 */
package com.zentaro.cache.constant;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum CacheGroup {
    /**
     * 业务缓存（默认分组）
     */
    CACHE("业务缓存（默认分组）"),

    /**
     *  用户登录信息
     */
    SESSION("用户登录信息"),

    /**
     *  各类令牌
     */
    TOKEN("各类令牌"),

    /**
     *  业务配置
     */
    CONFIG("业务配置"),

    /**
     *  计数器
     */
    COUNTER("计数器"),

    /**
     *  记号
     */
    MARK("标记"),

    /**
     *  全局锁
     */
    LOCK("全局锁");

    private String comment;

    public static final String DEFAULT_GROUP = "CACHE";
}
