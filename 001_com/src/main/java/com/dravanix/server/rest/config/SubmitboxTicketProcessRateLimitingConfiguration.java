/*
 * Provides the distributed rate-limit setup for submitbox ticket handling, reading every value
 * through LoadConfigSecumailsService. One Hazelcast map with string keys stores serialized bucket
 * state, and one Bucket4j proxy manager named submitboxTicketProcessProxyManager works over it.
 * Three suppliers each build a single-limit bucket configuration from their own key prefix: ticket
 * processing, anonymous tickets, and anonymous tickets per client. All duration keys end in .hours
 * and are turned into durations with Duration.ofHours.
 */
package com.dravanix.server.rest.config;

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

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Maps the Bucket4J type configuration to classes/interfaces in the application to manage rate limits.
 */
@Configuration(proxyBeanMethods = false)
public class SubmitboxTicketProcessRateLimitingConfiguration {

    /**
     * Maps a Hazelcast MAP to maintain the rate limits for ticket processing.
     * The values represent the serialized buckets of tokens.
     */
    @Bean
    public IMap<String, byte[]> submitboxTicketProcessRateLimitingMap(HazelcastInstance hazelcastInstance) {
        // The map name must differ from other rate-limit maps in the cluster; the same name would
        // make their buckets share entries.
        return hazelcastInstance.getMap("submitboxTicketProcessRateLimitingMap");
    }

    /**
     * Creates the ProxyManager that holds the TOKENS BUCKETS from the Hazelcast MAP structure.
     * Entries expire once the bucket would be refilled up to its maximum.
     */
    @Bean("submitboxTicketProcessProxyManager")
    public ProxyManager<String> hazelcastSubmitboxTicketProcessRateLimitingMapProxyManager(
                                                    IMap<String, byte[]> submitboxTicketProcessRateLimitingMap,
                                                    LoadConfigSecumailsService loadConfigSecumailsService){
        // Only the ticket-process duration drives this expiry, read once when the bean is created;
        // the anonymous-ticket durations are not consulted here.
        long durationHours = loadConfigSecumailsService.loadValueLongPrimitive(
                                        "dravanix.ratelimit.submitboxticketprocess.duration.hours");
        // Entries stay until their bucket would be back at full capacity, so a key that stops
        // sending requests eventually leaves the map.
        return new HazelcastProxyManager<>(submitboxTicketProcessRateLimitingMap, ClientSideConfig.getDefault()
                .withExpirationAfterWriteStrategy(ExpirationAfterWriteStrategy.basedOnTimeForRefillingBucketUpToMax(
                                                              Duration.ofHours(durationHours))));
    }

    /**
     * Activates a supplier to get the current rate limit value for ticket processing.
     */
    @Bean
    public Supplier<BucketConfiguration> submitboxTicketProcessLimitingConfiguration(
            LoadConfigSecumailsService loadConfigSecumailsService) {
        // Each call reloads capacity, refill and duration, so the limit follows configuration
        // changes for buckets configured after the change.
        return () -> {
            long capacity = loadConfigSecumailsService.loadValueLongPrimitive(
                                    "dravanix.ratelimit.submitboxticketprocess.capacity");
            long refill = loadConfigSecumailsService.loadValueLongPrimitive(
                                    "dravanix.ratelimit.submitboxticketprocess.refill");
            long durationHours = loadConfigSecumailsService.loadValueLongPrimitive(
                                    "dravanix.ratelimit.submitboxticketprocess.duration.hours");

            // Example: capacity 10, refill 10, durationHours 1 allows a burst of ten and then one
            // more token roughly every six minutes.
            return BucketConfiguration.builder()
                    .addLimit(limit -> limit.capacity(capacity)
                            .refillGreedy(refill, Duration.ofHours(durationHours)))
                    .build();
        };
    }

    /**
     * Activates a supplier to get the current rate limit value for anonymous tickets.
     */
    @Bean
    public Supplier<BucketConfiguration> submitboxAnonymousTicketLimitingConfiguration(
            LoadConfigSecumailsService loadConfigSecumailsService) {
        // Same shape as the ticket-process supplier but reads the submitboxanonymousticket keys,
        // so the two limits are tuned independently.
        return () -> {
            long capacity = loadConfigSecumailsService.loadValueLongPrimitive(
                                    "dravanix.ratelimit.submitboxanonymousticket.capacity");
            long refill = loadConfigSecumailsService.loadValueLongPrimitive(
                                    "dravanix.ratelimit.submitboxanonymousticket.refill");
            long durationHours = loadConfigSecumailsService.loadValueLongPrimitive(
                                    "dravanix.ratelimit.submitboxanonymousticket.duration.hours");

            // The values are only checked when the supplier is called, so a zero or negative
            // setting makes Bucket4j reject the limit at that point rather than at startup.
            return BucketConfiguration.builder()
                    .addLimit(limit -> limit.capacity(capacity)
                            .refillGreedy(refill, Duration.ofHours(durationHours)))
                    .build();
        };
    }

    /**
     * Activates a supplier to get the current rate limit value for anonymous tickets sent by a client.
     */
    @Bean
    public Supplier<BucketConfiguration> submitboxAnonymousTicketClientLimitingConfiguration(
            LoadConfigSecumailsService loadConfigSecumailsService) {
        // Reads the submitboxanonymousticketclient keys, a separate budget from the
        // anonymous-ticket limit above.
        return () -> {
            long capacity = loadConfigSecumailsService.loadValueLongPrimitive(
                    "dravanix.ratelimit.submitboxanonymousticketclient.capacity");
            long refill = loadConfigSecumailsService.loadValueLongPrimitive(
                    "dravanix.ratelimit.submitboxanonymousticketclient.refill");
            long durationHours = loadConfigSecumailsService.loadValueLongPrimitive(
                    "dravanix.ratelimit.submitboxanonymousticketclient.duration.hours");

            // Greedy refill returns tokens continuously: refill 2 over durationHours 4 gives back
            // one token about every two hours.
            return BucketConfiguration.builder()
                    .addLimit(limit -> limit.capacity(capacity)
                            .refillGreedy(refill, Duration.ofHours(durationHours)))
                    .build();
        };
    }
}
