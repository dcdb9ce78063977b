/*
 * Registers the distributed rate-limit pieces for password-reset requests. A named Hazelcast map
 * with string keys holds serialized bucket state, a Bucket4j proxy manager named stringManager
 * reads and writes buckets through that map, and a supplier builds the limit from configuration
 * values. Both the expiry and the refill period read the same duration setting as hours.
 */
package com.dravanix.server.rest.config;

import com.dravanix.config.application.LoadConfigService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.ExpirationAfterWriteStrategy;
import io.github.bucket4j.distributed.proxy.ClientSideConfig;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.github.bucket4j.grid.hazelcast.HazelcastProxyManager;

import java.time.Duration;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Maps the Bucket4J type configuration to classes/interfaces in the application to manage rate limits.
 */
@Configuration(proxyBeanMethods = false)
public class PasswordRequestRateLimitingConfiguration {

    /**
     * Maps a Hazelcast MAP to maintain the rate limits for users requesting a password reset.
     * The values represent the serialized buckets of tokens.
     */
    @Bean
    public IMap<String, byte[]> passwordRequestRateLimitingMap(HazelcastInstance hazelcastInstance) {
        // Hazelcast returns the cluster-wide map for this name, so every node sees the same bucket
        // state for a given key.
        return hazelcastInstance.getMap("passwordRequestRateLimitingMap");
    }

    /**
     * Creates the ProxyManager that holds the TOKENS BUCKETS from the Hazelcast MAP structure.
     * Entries expire once the bucket would be refilled up to its maximum.
     */
    @Bean("stringManager")
    public ProxyManager<String> hazelcastProxyManager(IMap<String, byte[]> passwordRequestRateLimitingMap,
                                                      LoadConfigService loadConfigService){
        // Read once when the bean is built, so a later change to the duration alters new limits
        // through the supplier but not this expiry until the context is recreated.
        long duration = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.passwordresetrequest.duration");
        return new HazelcastProxyManager<>(passwordRequestRateLimitingMap, ClientSideConfig.getDefault()
                .withExpirationAfterWriteStrategy(
                        ExpirationAfterWriteStrategy.basedOnTimeForRefillingBucketUpToMax(Duration.ofHours(duration))));
    }

    /**
     * Activates a supplier to get the current rate limit value.
     */
    @Bean("passwordRequestLimitConfiguration")
    public Supplier<BucketConfiguration> passwordResetLimitConfiguration(LoadConfigService loadConfigService) {
        // All three settings are loaded on every call of the supplier, so each bucket configured
        // afterwards uses the values current at that moment.
        return () -> {
            long capacity = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.passwordresetrequest.capacity");
            long refill = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.passwordresetrequest.refill");
            long duration = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.passwordresetrequest.duration");

            // Greedy refill adds tokens gradually: with capacity 5, refill 5 and duration 1, one
            // token returns about every 12 minutes instead of all five at the end of the hour.
            return BucketConfiguration.builder()
                    .addLimit(limit -> limit.capacity(capacity)
                            .refillGreedy(refill, Duration.ofHours(duration)))
                    .build();
        };
    }
}
