/*
 * Builds the license upload rate limiter from configuration values read once at startup. The
 * per-client and instance-wide limits are each read as a capacity, a refill count and a refill
 * period in hours. Each is checked against a fixed retention bound and turned into a greedy-refill
 * bucket configuration. A Hazelcast-backed proxy manager keeps all bucket state in one named map,
 * and startup fails with IllegalStateException if a limit is out of range.
 */
package com.dravanix.server.license;

import com.dravanix.config.application.LoadConfigService;
import com.hazelcast.core.HazelcastInstance;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.ExpirationAfterWriteStrategy;
import io.github.bucket4j.distributed.proxy.ClientSideConfig;
import io.github.bucket4j.grid.hazelcast.HazelcastProxyManager;

import java.math.BigInteger;
import java.time.Duration;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the rate limit protecting the license upload endpoint, with bucket state held in a
 * Hazelcast map.
 */
@Configuration(proxyBeanMethods = false)
public class LicenseUpdateRateLimitingConfiguration {
    final static String MAP_NAME = "licenseUpdateRateLimitingMap";

    @Bean
    public LicenseUpdateRateLimiter licenseUpdateRateLimiter(HazelcastInstance hazelcastInstance,
                                                             LoadConfigService loadConfigService) {
        // The duration hours are read here for the expiry strategy and read again inside limit for
        // each bucket.
        long clientDurationHours = loadConfigService.loadValueLongPrimitive(
                "dravanix.ratelimit.licenseupdateclient.duration.hours");
        long instanceDurationHours = loadConfigService.loadValueLongPrimitive(
                "dravanix.ratelimit.licenseupdate.duration.hours");
        // Entries expire based on the longer of the two durations, so neither bucket is
        // evicted before it could have refilled.
        HazelcastProxyManager<String> manager = new HazelcastProxyManager<>(
                hazelcastInstance.getMap(MAP_NAME),
                ClientSideConfig.getDefault()
                        .withExpirationAfterWriteStrategy(ExpirationAfterWriteStrategy
                                .basedOnTimeForRefillingBucketUpToMax(
                                        Duration.ofHours(Math.max(
                                                clientDurationHours, instanceDurationHours)))));
        return new LicenseUpdateRateLimiter(
                manager,
                limit(loadConfigService,
                        "dravanix.ratelimit.licenseupdateclient.capacity",
                        "dravanix.ratelimit.licenseupdateclient.refill",
                        "dravanix.ratelimit.licenseupdateclient.duration.hours"),
                limit(loadConfigService,
                        "dravanix.ratelimit.licenseupdate.capacity",
                        "dravanix.ratelimit.licenseupdate.refill",
                        "dravanix.ratelimit.licenseupdate.duration.hours"),
                System.currentTimeMillis());
    }

    private static Supplier<BucketConfiguration> limit(LoadConfigService loadConfigService,
                                                       String capacityKey,
                                                       String refillKey,
                                                       String durationKey) {
        long capacity = loadConfigService.loadValueLongPrimitive(capacityKey);
        long refill = loadConfigService.loadValueLongPrimitive(refillKey);
        long durationHours = loadConfigService.loadValueLongPrimitive(durationKey);
        // A limit that takes longer to refill than its state is retained would be evicted and
        // come back full before it had refilled.
        requireRefillWithinRetention(capacity, refill, durationHours, capacityKey);
        // Greedy refill adds tokens gradually rather than in one batch. For example, capacity 5
        // with a refill of 5 per 1 hour returns about one token every 12 minutes.
        BucketConfiguration configuration = BucketConfiguration.builder()
                .addLimit(pacedLimit -> pacedLimit
                        .capacity(capacity)
                        .refillGreedy(refill, Duration.ofHours(durationHours)))
                .build();
        // The configuration is built once, so every call to the supplier returns the same
        // instance.
        return () -> configuration;
    }

    static void requireRefillWithinRetention(long capacity, long refill, long durationHours, String setting) {
        // Zero and negative values are rejected first, which also keeps the division below from
        // dividing by zero.
        if (capacity < 1 || refill < 1 || durationHours < 1) {
            throw new IllegalStateException("Rate limit " + setting + " needs capacity, refill and duration of at least 1");
        }
        // Held in exact arithmetic: the multiplications below could overflow a long.
        BigInteger secondsToRefill = BigInteger.valueOf(capacity)
                .multiply(BigInteger.valueOf(durationHours))
                .multiply(BigInteger.valueOf(Duration.ofHours(1).toSeconds()))
                .divide(BigInteger.valueOf(refill)); // seconds to refill an empty bucket
        // Worked example: capacity 5, refill 1 and 2 hours give 5*2*3600/1 = 36000 seconds, which
        // is within 43200. Capacity 10 with the same refill and period gives 72000, which fails.
        // The division truncates, so a fraction of a second over the bound is not counted.
        if (secondsToRefill.compareTo(BigInteger.valueOf(43200L)) > 0) {
            throw new IllegalStateException("Rate limit " + setting
                    + " takes longer to refill than rate-limit state is retained (43200s)");
        }
    }
}
