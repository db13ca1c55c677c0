/*
 * Tests TemporalCacheCounter in db 7. Each increment adds to one bucket per configured ChronoUnit,
 * keyed "COUNTER:hits:page:" plus a unit letter and the start of the period. Each bucket expires
 * the configured number of periods after that start. The YEARS setting of 0 gives a bucket with no
 * expiry. Counts are then read back by unit, with a null unit and with no key.
 */
package com.zentaro.cache.loader;

import com.zentaro.cache.config.JedisPoolRegistry;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

import static com.zentaro.cache.RedisTestSupport.config;
import static com.zentaro.cache.RedisTestSupport.jedis;
import static com.zentaro.cache.RedisTestSupport.startContext;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.MONTHS;
import static java.time.temporal.ChronoUnit.WEEKS;
import static java.time.temporal.ChronoUnit.YEARS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TemporalCacheCounterTest {

    @Test
    void countsIntoPeriodBucketsExpiringFromThePeriodStart() {
        try (AnnotationConfigApplicationContext context = startContext(config("cache", 7)); Jedis jedis = jedis(7)) {
            // Hours 2, days 1, weeks 1 and months 1 periods, copied into a mutable HashMap because
            // Map.of is immutable.
            Map<ChronoUnit, Integer> settings = new HashMap<>(Map.of(HOURS, 2, DAYS, 1, WEEKS, 1, MONTHS, 1));
            TemporalCacheCounter<String> counter = new TemporalCacheCounter<>(
                    context.getBean(JedisPoolRegistry.class).getDefaultPool(), "hits", settings);
            counter.setWriteThroughSetting(YEARS, 0);
            // Expected TTLs are measured from this instant, taken just before the increments.
            ZonedDateTime now = ZonedDateTime.now();
            counter.incrBy("page", 2);
            counter.incrBy("page", 3);

            ZonedDateTime hour = now.truncatedTo(HOURS);
            ZonedDateTime day = now.truncatedTo(DAYS);
            ZonedDateTime week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            ZonedDateTime month = day.withDayOfMonth(1);
            // The hour bucket is named by the hour's start and expires two hours after it: at
            // 14:37 it expires at 16:00, a TTL of about 83 minutes. Weeks start on Monday, and
            // months on day 1.
            assertBucket(jedis, "H" + hour.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH")), hour.plusHours(2), now);
            assertBucket(jedis, "D" + day.toLocalDate(), day.plusDays(1), now);
            assertBucket(jedis, "W" + week.toLocalDate(), week.plusWeeks(1), now);
            assertBucket(jedis, "M" + month.format(DateTimeFormatter.ofPattern("yyyy-MM")), month.plusMonths(1), now);
            // 2 + 3 = 5 in the year bucket, and a TTL of -1 means Redis holds no expiry for it.
            assertEquals("5", jedis.get("COUNTER:hits:page:Y" + now.getYear()));
            assertEquals(-1L, jedis.ttl("COUNTER:hits:page:Y" + now.getYear()));

            assertEquals(5L, counter.getCount("page", HOURS));
            // A null unit is also expected to give the total of 5.
            assertEquals(5L, counter.getCount("page", null));
            counter.incrBy(1);
            // The key-less increment goes into its own bucket, so the count is 1 and not 6.
            assertEquals(1L, counter.getCount(null, DAYS));
        }
    }

    private static void assertBucket(Jedis jedis, String suffix, ZonedDateTime expireAt, ZonedDateTime now) {
        String key = "COUNTER:hits:page:" + suffix;
        assertEquals("5", jedis.get(key), key);
        long expected = Duration.between(now, expireAt).getSeconds();
        // A slack of 2 seconds allows for time passing since now and for TTLs rounded to whole
        // seconds.
        assertTrue(Math.abs(jedis.ttl(key) - expected) <= 2, key);
    }
}
