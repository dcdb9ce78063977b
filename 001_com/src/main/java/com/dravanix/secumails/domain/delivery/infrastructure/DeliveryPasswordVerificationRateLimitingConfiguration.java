/*
 * The rate limit on delivery password checks: one token bucket per delivery uuid, held in a
 * Hazelcast map (so every node counts the same tries), with capacity, refill and refill period
 * from the dravanix.ratelimit.deliverypasswordverification.* settings. The bean names are the
 * qualifiers DeliveryPasswordProtectionVerificationApi asks for.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.ExpirationAfterWriteStrategy;
import io.github.bucket4j.distributed.proxy.ClientSideConfig;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.github.bucket4j.grid.hazelcast.HazelcastProxyManager;

import java.time.Duration;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Three beans make up the limiter. The Hazelcast map holds each bucket's state, the proxy manager
 * is given that map by its bean name and keeps the buckets in it, and the supplier yields the
 * limits a new bucket gets. With proxyBeanMethods false, the beans are wired through method
 * parameters rather than by one bean method calling another.
 */
@Configuration(proxyBeanMethods = false)
public class DeliveryPasswordVerificationRateLimitingConfiguration {

    private static final String PREFIX = "dravanix.ratelimit.deliverypasswordverification.";

    @Bean
    public IMap<String, byte[]> deliveryPasswordVerificationRateLimitingMap(HazelcastInstance hazelcastInstance) {
        // Every node that asks for this map name gets the same distributed map, and Bucket4j
        // stores each bucket's state in it as bytes.
        return hazelcastInstance.getMap("deliveryPasswordVerificationRateLimitingMap");
    }

    @Bean("hazelcastPasswordVerificationMapProxyManager")
    public ProxyManager<String> hazelcastPasswordVerificationMapProxyManager(
            @Qualifier("deliveryPasswordVerificationRateLimitingMap") IMap<String, byte[]> deliveryPasswordVerificationRateLimitingMap,
            Environment environment) {
        // Read only once, when the bean is built. An entry expires once its bucket has had time to
        // refill to full plus this many minutes, so a delivery left untried that long drops out of
        // the map.
        final long durationMinutes = environment.getRequiredProperty(PREFIX + "duration.minutes", Long.class);
        return new HazelcastProxyManager<>(deliveryPasswordVerificationRateLimitingMap, ClientSideConfig.getDefault()
                .withExpirationAfterWriteStrategy(
                        ExpirationAfterWriteStrategy.basedOnTimeForRefillingBucketUpToMax(Duration.ofMinutes(durationMinutes))));
    }

    @Bean("deliveryPasswordVerificationLimitConfiguration")
    public Supplier<BucketConfiguration> deliveryPasswordVerificationLimitConfiguration(Environment environment) {
        // The properties are read each time the supplier is called, not at startup, and
        // getRequiredProperty throws when one is missing or not a number. For example, capacity 5,
        // refill 5 and 15 minutes give five tries at once, then one new try every 3 minutes, up to
        // five.
        return () -> {
            final long capacity = environment.getRequiredProperty(PREFIX + "capacity", Long.class);
            final long refill = environment.getRequiredProperty(PREFIX + "refill", Long.class);
            final long durationMinutes = environment.getRequiredProperty(PREFIX + "duration.minutes", Long.class);
            return BucketConfiguration.builder()
                    .addLimit(limit -> limit.capacity(capacity).refillGreedy(refill, Duration.ofMinutes(durationMinutes)))
                    .build();
        };
    }
}
