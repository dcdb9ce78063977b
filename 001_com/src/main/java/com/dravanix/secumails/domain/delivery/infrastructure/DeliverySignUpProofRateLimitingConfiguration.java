/*
 * Wires the sign-up proof rate limiter. A Hazelcast map holds serialized buckets keyed by string,
 * a bucket4j proxy manager reads and writes them there, and a supplier builds the bucket limits
 * from configuration. The two bean names are kept as constants so that the listener can select
 * these beans by qualifier.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import com.dravanix.secumails.domain.configurations.application.LoadConfigSecumailsService;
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

@Configuration(proxyBeanMethods = false)
public class DeliverySignUpProofRateLimitingConfiguration {

    static final String PROXY_MANAGER = "deliverySignUpProofProxyManager";
    static final String LIMIT_CONFIGURATION = "deliverySignUpProofLimitConfiguration";

    @Bean
    public IMap<String, byte[]> deliverySignUpProofRateLimitingMap(
            HazelcastInstance hazelcastInstance
    ) {
        // Every member of the Hazelcast cluster that opens this map name sees the same buckets, so
        // the limit holds across nodes.
        return hazelcastInstance.getMap("deliverySignUpProofRateLimitingMap");
    }

    @Bean(DeliverySignUpProofRateLimitingConfiguration.PROXY_MANAGER)
    public ProxyManager<String> deliverySignUpProofProxyManager(
            @Qualifier("deliverySignUpProofRateLimitingMap") IMap<String, byte[]> deliverySignUpProofRateLimitingMap,
            LoadConfigSecumailsService loadConfigSecumailsService
    ) {
        // Read once, when the bean is created; map entries expire based on the time a bucket needs
        // to refill to its maximum, with these hours as the duration given to that strategy.
        final long durationHours = loadConfigSecumailsService.loadValueLongPrimitive("dravanix.ratelimit.deliverysignupproof.duration.hours");
        return new HazelcastProxyManager<>(
                deliverySignUpProofRateLimitingMap,
                ClientSideConfig.getDefault()
                        .withExpirationAfterWriteStrategy(
                                ExpirationAfterWriteStrategy.basedOnTimeForRefillingBucketUpToMax(Duration.ofHours(durationHours))
                        )
        );
    }

    @Bean(DeliverySignUpProofRateLimitingConfiguration.LIMIT_CONFIGURATION)
    public Supplier<BucketConfiguration> deliverySignUpProofLimitConfiguration(
            LoadConfigSecumailsService loadConfigSecumailsService
    ) {
        // Unlike the expiry setting, these three values are read on each call of the supplier,
        // which bucket4j invokes when a bucket has to be created.
        return () -> {
            final long capacity = loadConfigSecumailsService.loadValueLongPrimitive("dravanix.ratelimit.deliverysignupproof.capacity");
            final long refill = loadConfigSecumailsService.loadValueLongPrimitive("dravanix.ratelimit.deliverysignupproof.refill");
            final long durationHours = loadConfigSecumailsService.loadValueLongPrimitive("dravanix.ratelimit.deliverysignupproof.duration.hours");

            // Greedy refill adds tokens gradually: with capacity 5, refill 5 and 24 hours, one
            // token comes back about every 4.8 hours rather than all 5 at once.
            return BucketConfiguration.builder()
                    .addLimit(stage -> stage.capacity(capacity).refillGreedy(refill, Duration.ofHours(durationHours)))
                    .build();
        };
    }

}
