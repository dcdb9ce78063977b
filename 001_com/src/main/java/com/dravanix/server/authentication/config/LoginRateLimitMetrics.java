/*
 * Publishes login limiter activity to a Micrometer registry: attempt counters split by bucket and
 * outcome, refund counters by bucket, and a per-bucket distribution summary of tokens spent.
 * Counters are looked up through the registry on every call. Summaries are built once per bucket
 * and cached in a concurrent map that all callers share.
 */
package com.dravanix.server.authentication.config;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Micrometer instruments for the login brute-force limiter.
 * <ul>
 *   <li>{@value #ATTEMPTS}: counter tagged {@code bucket} and {@code outcome}
 *      (one of {@value #OUTCOME_CONSUMED}, {@value #OUTCOME_REJECTED},
 *      {@value #OUTCOME_FAILED_OPEN}).</li>
 *   <li>{@value #REFUNDS}: counter tagged {@code bucket}.</li>
 *   <li>{@value #TOKENS_USED}: distribution summary tagged {@code bucket},
 *       recording the tokens spent in that bucket after a permitted attempt
 *       was charged.</li>
 * </ul>
 */
@Component
public class LoginRateLimitMetrics {

    public static final String ATTEMPTS = "dravanix.security.login.ratelimit.attempts";
    public static final String REFUNDS = "dravanix.security.login.ratelimit.refunds";
    public static final String TOKENS_USED = "dravanix.security.login.ratelimit.tokens.used";

    private static final String TAG_BUCKET = "bucket";
    private static final String TAG_OUTCOME = "outcome";

    public static final String OUTCOME_CONSUMED = "consumed";
    public static final String OUTCOME_REJECTED = "rejected";
    public static final String OUTCOME_FAILED_OPEN = "failed_open";

    private final MeterRegistry meterRegistry;
    /**
     * Holds one registered summary per bucket label, so the builder with its description and
     * percentiles runs only on the first call for that label; concurrent callers may share it.
     */
    private final Map<String, DistributionSummary> tokensUsedSummaries = new ConcurrentHashMap<>();

    public LoginRateLimitMetrics(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * Increments the login attempt counter.
     *
     * @param bucket  bucket label
     * @param outcome one of {@link #OUTCOME_CONSUMED}, {@link #OUTCOME_REJECTED},
     *                {@link #OUTCOME_FAILED_OPEN}
     */
    public void recordAttempt(String bucket, String outcome) {
        // The registry returns the existing counter for the same name and tags, so repeated calls
        // with bucket "root" and outcome "rejected" add to one series.
        meterRegistry.counter(ATTEMPTS, TAG_BUCKET, bucket, TAG_OUTCOME, outcome).increment();
    }

    /**
     * Increments the refund counter for {@code bucket}.
     */
    public void recordRefund(String bucket) {
        meterRegistry.counter(REFUNDS, TAG_BUCKET, bucket).increment();
    }

    /**
     * Records how many tokens a request spent in {@code bucket}.
     */
    public void recordTokensUsed(String bucket, long tokensUsed) {
        // computeIfAbsent registers the summary at most once per bucket, then every call records
        // one sample; the 0.5, 0.95 and 0.99 percentiles are computed on the client.
        tokensUsedSummaries.computeIfAbsent(bucket, b ->
                        DistributionSummary.builder(TOKENS_USED)
                                .description("Tokens spent in a login rate limit bucket after a permitted attempt was charged")
                                .publishPercentiles(0.5, 0.95, 0.99)
                                .tag(TAG_BUCKET, b)
                                .register(meterRegistry))
                .record(tokensUsed);
    }
}
