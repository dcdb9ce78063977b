/*
 * Builds four Bucket4j login limiters for identifier, remote address, system-managed accounts and
 * root, all sharing one Hazelcast map and one proxy manager. Each policy's supplier re-reads
 * capacity, refill and duration from the config service on every call and clamps them. Duration is
 * held to 1–12 hours and refill to at least one token and at most one per nanosecond. Capacity is
 * limited so a full refill fits in 12 hours. The map's expiry bound is computed once, when the
 * proxy manager bean is created, from the longest clamped duration.
 */
package com.dravanix.server.authentication.config;

import com.dravanix.config.application.LoadConfigService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.ExpirationAfterWriteStrategy;
import io.github.bucket4j.distributed.proxy.ClientSideConfig;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.github.bucket4j.grid.hazelcast.HazelcastProxyManager;

import java.math.BigInteger;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Defines the Hazelcast-backed login brute-force limiter.
 * <p>
 * The configuration builds four independent limiters for the identifier, remote address, system-managed accounts and
 * root. Every policy resolves its own capacity, refill rate and duration each time its configuration is requested,
 * so runtime configuration changes apply without a restart. A capacity of zero or lower disables only that limiter.
 * </p><p>
 * The Hazelcast map retains buckets for the longest duration among the four limiters. Each refill rate is capped to
 * one token per nanosecond of the duration, and capacities above the full-refill bound are clamped.
 * </p>
 */
@Configuration(proxyBeanMethods = false)
@Log4j2
public class LoginRateLimitingConfiguration {

	/**
	 * 43200 seconds is 12 hours; this caps both every configured duration and the time a full
	 * refill may take.
	 */
	private static final long MAX_REFILL_HOURS = Duration.ofSeconds(43200L).toHours();
	private static final String IDENTIFIER_KEY_PREFIX = "identifier:";
	private static final String REMOTE_ADDRESS_KEY_PREFIX = "remote-address:";
	private static final String SYSTEM_MANAGED_KEY_PREFIX = "system-managed:";
	private static final String ROOT_KEY_PREFIX = "root:";

	/**
	 * Retains the shared Hazelcast map for every login limiter.
	 */
	@Bean
	public IMap<String, byte[]> loginRateLimitingMap(HazelcastInstance hazelcastInstance) {
		// Values are byte arrays because the Hazelcast proxy manager keeps serialized bucket state
		// under the string keys each policy builds.
		return hazelcastInstance.<String, byte[]>getMap("loginRateLimitingMap");
	}

    /**
     * Builds the shared Bucket4j proxy. Map expiry tracks the longest
     * duration among the four limiters.
     */
	@Bean
	public ProxyManager<String> loginRateLimitingProxyManager(IMap<String, byte[]> loginRateLimitingMap,
	                                                          LoadConfigService loadConfigService) {
		// Entries expire once their bucket would have refilled completely, but never later than
		// the mapExpiry result; that bound is computed only here, so later duration changes do not
		// move it.
		return new HazelcastProxyManager<>(loginRateLimitingMap, ClientSideConfig.getDefault()
		                                                                         .withExpirationAfterWriteStrategy(
				ExpirationAfterWriteStrategy.basedOnTimeForRefillingBucketUpToMax(
						mapExpiry(loadConfigService))));
	}

	static Duration mapExpiry(LoadConfigService loadConfigService) {
		// Each duration is clamped to 1–12 hours before the maximum is taken, so durations 1, 3,
		// 24 and 2 yield 12 hours; orElseThrow cannot fire because the stream always has four
		// keys.
		return Duration.ofHours(Stream.of("dravanix.bruteforce.login.ratelimit.duration",
		                                  "dravanix.bruteforce.login.ratelimit.remote.address.duration",
		                                  "dravanix.bruteforce.login.ratelimit.system.managed.duration",
		                                  "dravanix.bruteforce.login.ratelimit.root.duration")
		                               .mapToLong(key -> loadDuration(loadConfigService, key))
		                               .max()
		                               .orElseThrow());
	}

    /**
     * Creates the per-identifier limiter.
     */
	@Bean
	public LoginRateLimitPolicy loginIdentifierRateLimitPolicy(LoadConfigService loadConfigService) {
        return policy(loadConfigService, "identifier", IDENTIFIER_KEY_PREFIX,
                "dravanix.bruteforce.login.ratelimit.capacity",
                "dravanix.bruteforce.login.ratelimit.refill",
                "dravanix.bruteforce.login.ratelimit.duration");
	}

    /**
     * Creates the remote-address limiter.
     */
	@Bean
	public LoginRateLimitPolicy loginRemoteAddressRateLimitPolicy(LoadConfigService loadConfigService) {
        return policy(loadConfigService, "remote-address", REMOTE_ADDRESS_KEY_PREFIX,
                "dravanix.bruteforce.login.ratelimit.remote.address.capacity",
                "dravanix.bruteforce.login.ratelimit.remote.address.refill",
                "dravanix.bruteforce.login.ratelimit.remote.address.duration");
	}

    /**
     * Creates the limiter for system-managed accounts.
     */
	@Bean
    public LoginRateLimitPolicy loginSystemManagedRateLimitPolicy(LoadConfigService loadConfigService) {
        return policy(loadConfigService, "system-managed", SYSTEM_MANAGED_KEY_PREFIX,
                "dravanix.bruteforce.login.ratelimit.system.managed.capacity",
                "dravanix.bruteforce.login.ratelimit.system.managed.refill",
                "dravanix.bruteforce.login.ratelimit.system.managed.duration");
    }

    /**
     * Creates the limiter for root.
     */
	@Bean
    public LoginRateLimitPolicy loginRootRateLimitPolicy(LoadConfigService loadConfigService) {
        return policy(loadConfigService, "root", ROOT_KEY_PREFIX,
                "dravanix.bruteforce.login.ratelimit.root.capacity",
                "dravanix.bruteforce.login.ratelimit.root.refill",
                "dravanix.bruteforce.login.ratelimit.root.duration");
	}

    private static LoginRateLimitPolicy policy(LoadConfigService loadConfigService, String name, String keyPrefix,
                                               String capacityKey, String refillKey, String durationKey) {
        // The capacity lambda and the policy share this one supplier, so both see the same
        // clamping rules.
        Supplier<BucketConfiguration> configuration = bucketConfiguration(
                loadConfigService, capacityKey, refillKey, durationKey);
        // Reports 0 only when the loaded capacity is zero or was negative and mapped to zero.
        // Otherwise it builds a fresh configuration and returns its clamped capacity, so isEnabled
        // and the real bucket size agree.
        return new LoginRateLimitPolicy(name, keyPrefix,
                () -> loadCapacity(loadConfigService, capacityKey) == 0L
                        ? 0L
                        : configuration.get().getBandwidths()[0].getCapacity(),
                configuration);
    }

	private static Supplier<BucketConfiguration> bucketConfiguration(LoadConfigService loadConfigService,
	                                                                  String capacityKey, String refillKey,
	                                                                  String durationKey) {
		return () -> {
			// Floored at 1 because a Bucket4j limit needs a positive capacity; a disabled limiter
			// is detected through the policy's capacity supplier instead.
			long capacity = Math.max(1L, loadCapacity(loadConfigService, capacityKey));
			long requestedRefillTokens = loadRefill(loadConfigService, refillKey);
			long durationHours = loadDuration(loadConfigService, durationKey);
			// Caps refill at one token per nanosecond of the period; a 1-hour duration allows at
			// most 3,600,000,000,000 tokens.
			long refillTokens = Math.min(requestedRefillTokens, Duration.ofHours(durationHours).toNanos());
			if (refillTokens < requestedRefillTokens) {
				log.warn("Config property [{}] exceeds the supported refill rate; using [{}] instead of [{}]",
				         refillKey, refillTokens, requestedRefillTokens);
			}
			// Cap capacity so a full refill never takes longer than MAX_REFILL_HOURS.
			long boundedCapacity = BigInteger.valueOf(refillTokens)
					.multiply(BigInteger.valueOf(MAX_REFILL_HOURS))
					.divide(BigInteger.valueOf(durationHours))
					.min(BigInteger.valueOf(capacity))
					.longValueExact();
			// With refill 5 per 6 hours and capacity 20, the bound is 5 × 12 ÷ 6 = 10, so 10 is
			// used and this warns. The floored bound is never below 1 because refill is at least 1
			// and duration at most 12, and BigInteger keeps the product from overflowing.
			if (boundedCapacity < capacity) {
				log.warn("Config property [{}] exceeds the full-refill retention bound; using [{}] instead of [{}]",
				         capacityKey, boundedCapacity, capacity);
			}
			// Greedy refill adds tokens gradually across the period rather than all at its end; 5
			// tokens per hour arrive roughly every 12 minutes.
			return BucketConfiguration.builder()
					.addLimit(limit -> limit.capacity(boundedCapacity)
							.refillGreedy(refillTokens, Duration.ofHours(durationHours)))
					.build();
		};
	}

	/**
	 * Zero passes through unchanged and means off; only negative values are rewritten.
	 */
	private static long loadCapacity(LoadConfigService loadConfigService, String key) {
		long capacity = loadConfigService.loadValueLongPrimitive(key);
		if (capacity >= 0L) return capacity;
		log.warn("Config property [{}] must not be negative but was [{}]; treating it as [0] (off)",
		         key, capacity);
		return 0L;
	}

	private static long loadRefill(LoadConfigService loadConfigService, String key) {
		long refillTokens = loadConfigService.loadValueLongPrimitive(key);
		// Zero and negative values become 1, so the refill rate is always positive.
		if (refillTokens >= 1L) return refillTokens;
		log.warn("Config property [{}] must be at least one token but was [{}]; using [1] instead",
		         key, refillTokens);
		return 1L;
	}

	private static long loadDuration(LoadConfigService loadConfigService, String key) {
		long duration = loadConfigService.loadValueLongPrimitive(key);
		// The upper bound is checked first, so 48 becomes 12 and 0 or -3 becomes 1.
		if (duration > MAX_REFILL_HOURS) {
			log.warn("Config property [{}] exceeds the supported retention of [{}] hours; using that maximum",
			         key, MAX_REFILL_HOURS);
			return MAX_REFILL_HOURS;
		}
		if (duration >= 1L) return duration;
		log.warn("Config property [{}] must be at least one hour but was [{}]; using [1] instead",
		         key, duration);
		return 1L;
	}

}
