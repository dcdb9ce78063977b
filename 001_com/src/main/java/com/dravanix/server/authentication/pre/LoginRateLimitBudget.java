/*
 * Pairs a rate-limit policy with the bucket key it applies to, and builds the matching distributed
 * bucket on demand through that policy.
 */
package com.dravanix.server.authentication.pre;

import com.dravanix.server.authentication.config.LoginRateLimitPolicy;

import io.github.bucket4j.distributed.BucketProxy;
import io.github.bucket4j.distributed.proxy.ProxyManager;

/**
 * A concrete, debitable budget: the {@link LoginRateLimitPolicy policy} together with the bucket
 * key it applies to.
 *
 * <p>Two attempts may settle on the same policy while their keys differ, and an enabled policy is
 * always present, so a budget carries no enabled flag.
 */
public record LoginRateLimitBudget(LoginRateLimitPolicy policy, String key) {

    public BucketProxy bucket(ProxyManager<String> proxyManager) {
        // The record holds only the policy and the key; the policy builds a proxy for the key
        // through the given manager, and the bucket's state lives in the manager's store.
        return this.policy.buildBucket(proxyManager, this.key);
    }
}
