/*
 * A counter that, beside the total kept by CacheCounter, writes each increment through to
 * time-bucketed keys, one per configured unit among hours, days, weeks, months and years. A bucket
 * key is the counter key plus a unit letter and the formatted start of the period that contains
 * the current time. All increments within one period therefore share a key, and a new period
 * starts a fresh count. Each bucket can get an absolute expiry a given number of units after its
 * period start. getCount reads the current period's bucket, or the total when no unit is given.
 */
package com.zentaro.cache.loader;

import com.google.common.collect.Sets;

import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.jedis.ShardedJedisPool;

import static com.google.common.base.Preconditions.checkState;
import static com.zentaro.common.utils.TimeUtil.getFormatTimeStr;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.MONTHS;
import static java.time.temporal.ChronoUnit.WEEKS;
import static java.time.temporal.ChronoUnit.YEARS;

public class TemporalCacheCounter<
        K
        > extends CacheCounter<K> {

    private static final Logger log = LoggerFactory.getLogger(TemporalCacheCounter.class);
    /**
     * Units in the write-through map that are not listed here are skipped silently on increment.
     */
    private static final Set<ChronoUnit> SUPPORTED_CHRONOUNITS =
            Sets.newHashSet(HOURS, DAYS, WEEKS, MONTHS, YEARS);

    //0 -> permanent
    private Map<ChronoUnit, Integer> writeThroughExpireMap;

    public TemporalCacheCounter(ShardedJedisPool shardedJedisPool,
                                String prefix,
                                Map<ChronoUnit, Integer> writeThroughExpireMap) {
        this(shardedJedisPool, prefix, 0, writeThroughExpireMap);
    }

    public TemporalCacheCounter(ShardedJedisPool shardedJedisPool,
                                String prefix,
                                Integer expireSeconds,
                                Map<ChronoUnit, Integer> writeThroughExpireMap) {
        super(shardedJedisPool, prefix, expireSeconds);
        this.writeThroughExpireMap = writeThroughExpireMap;
    }

    /**
     * Requires the map passed to the constructor to accept put; later increments use the new
     * setting.
     */
    public void setWriteThroughSetting(ChronoUnit chronoUnit, Integer expireInUnit) {
        writeThroughExpireMap.put(chronoUnit, expireInUnit);
    }

    /**
     * With a null unit the plain counter key is returned and the date is ignored; otherwise the
     * date must be non-null. Weeks are keyed by their Monday, as ":W" plus that Monday's
     * yyyy-MM-dd.
     */
    private String getTemporalCacheKey(K key, ChronoUnit timeUnit, Date date) {
        String cacheKey = cacheKey(key);
        if (timeUnit != null) {
            checkState(date != null);
            date = alignStart(timeUnit, date);
            if (timeUnit == HOURS) {
                cacheKey += (":H" + getFormatTimeStr(date, "yyyy-MM-dd'T'HH"));
            } else if (timeUnit == DAYS) {
                cacheKey += (":D" + getFormatTimeStr(date, "yyyy-MM-dd"));
            } else if (timeUnit == WEEKS) {
                cacheKey += (":W" + getFormatTimeStr(date, "yyyy-MM-dd"));
            } else if (timeUnit == MONTHS) {
                cacheKey += (":M" + getFormatTimeStr(date, "yyyy-MM"));
            } else if (timeUnit == YEARS) {
                cacheKey += (":Y" + getFormatTimeStr(date, "yyyy"));
            } else {
                throw new RuntimeException("Not supported time unit");
            }
        }
        return cacheKey;
    }

    /**
     * Truncates to the period start in Joda's default time zone: 14:37:25.500 becomes 14:00:00.000
     * for HOURS and midnight for DAYS. WEEKS moves to Monday of the same ISO week, MONTHS to day 1
     * and YEARS to the first of January.
     */
    private Date alignStart(ChronoUnit unit, Date date) {
        DateTime startTime = (new DateTime(date))
                .withMillisOfSecond(0)
                .withSecondOfMinute(0);

        if (unit == HOURS) {
            return startTime
                    .withMinuteOfHour(0)
                    .toDate();
        } else if (unit == DAYS) {
            return startTime
                    .withMinuteOfHour(0)
                    .withHourOfDay(0)
                    .toDate();
        } else if (unit == WEEKS) {
            return startTime
                    .withMinuteOfHour(0)
                    .withHourOfDay(0)
                    .withDayOfWeek(1)
                    .toDate();
        } else if (unit == MONTHS) {
            return startTime
                    .withMinuteOfHour(0)
                    .withHourOfDay(0)
                    .withDayOfMonth(1)
                    .toDate();
        } else if (unit == YEARS) {
            return startTime
                    .withMinuteOfHour(0)
                    .withHourOfDay(0)
                    .withDayOfMonth(1)
                    .withMonthOfYear(1)
                    .toDate();
        } else {
            throw new RuntimeException("Not supported time unit");
        }
    }

    /**
     * Expiry counts from the period start, not from now, so a DAYS bucket with 7 units written at
     * 23:59 expires 7 days after that day's midnight, just over six days later.
     */
    private Date getExpireAt(ChronoUnit unit, Date date, int numUnits) {
        DateTime startTime = new DateTime(alignStart(unit, date));

        if (unit == HOURS) {
            return startTime
                    .plusHours(numUnits)
                    .toDate();
        } else if (unit == DAYS) {
            return startTime
                    .plusDays(numUnits)
                    .toDate();
        } else if (unit == WEEKS) {
            return startTime
                    .plusWeeks(numUnits)
                    .toDate();
        } else if (unit == MONTHS) {
            return startTime
                    .plusMonths(numUnits)
                    .toDate();
        } else if (unit == YEARS) {
            return startTime
                    .plusYears(numUnits)
                    .toDate();
        } else {
            throw new RuntimeException("Not supported time unit");
        }
    }

    @Override
    public Long incrBy(Integer inc) {
        return incrBy(Long.valueOf(inc));
    }

    @Override
    public Long incrBy(Long inc) {
        return incrBy(null, inc);
    }

    @Override
    public Long incrBy(K key, Integer inc) {
        return incrBy(key, Long.valueOf(inc));
    }

    @Override
    public Long incrBy(K key, Long inc) {
        Date now = new Date();
        // The total counter is incremented first through the base class, and its new value is what
        // this method returns.
        Long newCounter = super.incrBy(key, inc);
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            // All bucket INCRBY and EXPIREAT commands go through one pipeline and share a round
            // trip; sync flushes them before the connection is returned.
            ShardedJedisPipeline pipeline = shardedJedis.pipelined();
            writeThroughExpireMap.keySet()
                    .stream()
                    .filter(SUPPORTED_CHRONOUNITS::contains)
                    .forEach(unit -> {
                        String temporalCacheKey = getTemporalCacheKey(key, unit, now);
                        pipeline.incrBy(temporalCacheKey, inc);
                        Integer expireUnit = writeThroughExpireMap.get(unit);
                        // Settings of 0 or below skip EXPIREAT, so those buckets get no expiry.
                        if (expireUnit > 0) {
                            // EXPIREAT takes Unix seconds, hence the division of milliseconds by
                            // 1000; re-applying it on each increment in a period sets the same
                            // instant.
                            pipeline.expireAt(temporalCacheKey, getExpireAt(unit, now, expireUnit).getTime() / 1000);
                        }
                    });
            pipeline.sync();
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
        return newCounter;
    }

    public Long getCount(K key, ChronoUnit unit) {
        String cacheKey = getTemporalCacheKey(key, unit, new Date());
        ShardedJedis shardedJedis = shardedJedisPool.getResource();
        try {
            String count = shardedJedis.get(cacheKey);
            // Returns null when the bucket does not exist yet or holds a blank value.
            return StringUtils.isNotBlank(count) ?
                    Long.valueOf(count) : null;
        } finally {
            shardedJedisPool.returnResource(shardedJedis);
        }
    }
}
