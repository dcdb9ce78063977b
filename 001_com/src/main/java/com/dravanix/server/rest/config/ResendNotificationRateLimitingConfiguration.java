/*
 * Sets up distributed rate limiting for resending notifications, keyed by a map of string pairs
 * instead of a single string. A named Hazelcast map stores each key's serialized bucket state, and
 * a Bucket4j proxy manager named mapManager works over it. A supplier rebuilds the limit from the
 * resendnotification settings whenever it is called. The duration setting is read as hours by both
 * the expiry and the refill period.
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
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Maps the Bucket4J type configuration to classes/interfaces in the application.
 */
@Configuration(proxyBeanMethods = false)
public class ResendNotificationRateLimitingConfiguration {

    /**
     * Maps a Hazelcast MAP to maintain the rate limits for resending notifications.
     * The keys are small dictionaries of identifying information.
     * The values represent the serialized buckets of tokens.
     */
    @Bean
    public IMap<Map<String, String>, byte[]> resendNotificationRateLimitingMap(HazelcastInstance hazelcastInstance) {
        // The key type here must match the proxy manager below, which is wired with this map.
        return hazelcastInstance.getMap("resendNotificationRateLimitingMap");
    }

    /**
     * Creates the ProxyManager that holds the TOKENS BUCKETS from the Hazelcast MAP structure.
     * Entries expire once the bucket would be refilled up to its maximum.
     */
    @Bean("mapManager")
    public ProxyManager<Map<String, String>> hazelcastMapProxyManager(
            IMap<Map<String, String>, byte[]> resendNotificationRateLimitingMap,
            LoadConfigService loadConfigService) {
        // Read once at bean creation, so changing the duration later leaves this expiry unchanged
        // until the context is recreated.
        long duration = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.resendnotification.duration");
        // Each entry stays until its bucket would be full again, so keys that stop resending
        // eventually drop out of the map.
        return new HazelcastProxyManager<>(resendNotificationRateLimitingMap, ClientSideConfig.getDefault()
                .withExpirationAfterWriteStrategy(
                        ExpirationAfterWriteStrategy.basedOnTimeForRefillingBucketUpToMax(Duration.ofHours(duration))));
    }

    /**
     * Activates a supplier to get the current rate limit value.
     */
    @Bean
    public Supplier<BucketConfiguration> resendNotificationLimitConfiguration(LoadConfigService loadConfigService) {
         // Each call loads capacity, refill and duration anew, so changed values apply to buckets
         // configured after the change.
         return () -> {
             long capacity = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.resendnotification.capacity");
             long refill = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.resendnotification.refill");
             long duration = loadConfigService.loadValueLongPrimitive("dravanix.ratelimit.resendnotification.duration");

            // Example: capacity 3, refill 1, duration 2 allows a burst of three resends, then one
            // more token every two hours.
            return BucketConfiguration.builder()
                    .addLimit(limit -> limit.capacity(capacity)
                        .refillGreedy(refill, Duration.ofHours(duration)))
                    .build();
        };
    }
}
