/*
 * Admits license uploads only when a token can be taken first from a per-client bucket and then
 * from one shared instance-wide bucket. Both buckets live in a distributed proxy manager keyed by
 * strings.
 */
package com.dravanix.server.license;

import com.dravanix.server.util.ClientNetworkBucketKey;

import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.TokensInheritanceStrategy;
import io.github.bucket4j.distributed.BucketProxy;
import io.github.bucket4j.distributed.proxy.ProxyManager;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Rate limits the license upload endpoint.
 *
 * <p>The per-client bucket is keyed by the client's network, not by its address, so several
 * clients may share one bucket. An instance-wide bucket caps the endpoint as a whole; a request
 * is admitted only when both buckets have a token left.
 */
@RequiredArgsConstructor
public class LicenseUpdateRateLimiter {
    final static String CLIENT_BUCKET_PREFIX = "client:";
    final static String INSTANCE_BUCKET_KEY = "instance";

    private final ProxyManager<String> proxyManager;
    private final Supplier<BucketConfiguration> clientLimit;
    private final Supplier<BucketConfiguration> instanceLimit;
    /**
     * When a bucket stored under a lower version is next accessed, it takes the current
     * configuration and keeps its token count as it is.
     */
    private final long configurationVersion;

    /**
     * Whether a license upload may be attempted from {@code clientAddress} just now. Consumes a
     * token from both the client's bucket and the instance-wide one when admitting.
     */
    public boolean tryAcquire(String clientAddress) {
        // The && short-circuits. A refused client bucket leaves the instance bucket untouched, but
        // a client token already taken is not returned if the instance bucket then refuses.
        return bucket(CLIENT_BUCKET_PREFIX + ClientNetworkBucketKey.of(clientAddress), clientLimit)
                .tryConsume(1)
                && bucket(INSTANCE_BUCKET_KEY, instanceLimit).tryConsume(1);
    }

    private BucketProxy bucket(String key, Supplier<BucketConfiguration> limit) {
        return proxyManager.builder()
                .withImplicitConfigurationReplacement(configurationVersion, TokensInheritanceStrategy.AS_IS)
                .build(key, limit);
    }
}
