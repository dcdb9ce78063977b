/*
 * Describes one limiter through suppliers rather than fixed values, so every enabled check and
 * every bucket build reads the current settings. Callers prefix a runtime value to form the grid
 * key, then obtain a remote bucket for that key from the shared proxy manager.
 */
package com.dravanix.server.authentication.config;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.TokensInheritanceStrategy;
import io.github.bucket4j.distributed.BucketProxy;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.github.bucket4j.distributed.proxy.RemoteBucketBuilder;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * One login brute-force limiter: how many tries a {@code keyPrefix}-scoped key
 * gets, and how fast the allowance refills.
 * <p>
 * A non-positive {@link #capacity} switches the limiter off.
 * </p>
 * @param name  bucket label
 * @param keyPrefix  prefix prepended to runtime values to build the grid key
 * @param capacity  resolved capacity (zero or negative = limiter off)
 * @param bucketConfiguration  current per-key Bucket4j configuration
 */
public record LoginRateLimitPolicy(String name,
                                   String keyPrefix,
	                                LongSupplier capacity,
                                Supplier<BucketConfiguration> bucketConfiguration) {

    /**
     * Whether this bucket is active.
     */
	public boolean isEnabled() {
		// The supplier is evaluated on every call, so a runtime capacity change switches the
		// limiter on or off without rebuilding the policy.
		return capacity.getAsLong() > 0L;
	}

    /**
     * Creates the per-key remote Bucket4j proxy.
     */
	public BucketProxy buildBucket(ProxyManager<String> proxyManager, String key) {
		RemoteBucketBuilder bucketBuilder = proxyManager.builder();
		// The desired configuration version is the current time, which has passed the version that
		// an earlier call stored, so Bucket4j replaces the stored configuration with the current
		// settings; AS_IS carries the remaining tokens and the refill progress over unchanged.
		bucketBuilder.withImplicitConfigurationReplacement(System.currentTimeMillis(), TokensInheritanceStrategy.AS_IS);
		return bucketBuilder.build(key, bucketConfiguration);
	}

    /**
     * Prefixes a runtime value with {@link #keyPrefix()} to get the grid key.
     */
    public String bucketKey(String value) {
        // No separator is added, so the prefix must carry its own; for example "root:" with "abc"
        // yields "root:abc".
        return keyPrefix + value;
    }
}
