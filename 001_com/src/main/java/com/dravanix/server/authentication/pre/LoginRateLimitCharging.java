/*
 * Takes one token from a budget's distributed bucket. The outcome is one of three: the debit is
 * recorded on the request, the attempt is rejected with a retry-after time, or the attempt is let
 * through when the bucket store fails. Every outcome is reported to the metrics under the policy
 * name as consumed, rejected or failed_open, so the caller only has to handle the rejection
 * exception.
 */
package com.dravanix.server.authentication.pre;

import com.dravanix.server.authentication.config.LoginRateLimitMetrics;
import com.dravanix.server.authentication.exception.aborting.LoginRateLimitAuthenticationException;

import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.distributed.proxy.ProxyManager;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Debits login budgets against the distributed bucket state.
 */
@Log4j2
@Component
public class LoginRateLimitCharging {

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private final ProxyManager<String> proxyManager;

    private final LoginRateLimitMetrics metrics;

    public LoginRateLimitCharging(
            @Qualifier("loginRateLimitingProxyManager") ProxyManager<String> proxyManager,
            LoginRateLimitMetrics metrics) {
        this.proxyManager = proxyManager;
        this.metrics = metrics;
    }

    /**
     * Debits one token from the budget. If the bucket cannot be reached, the attempt is let through.
     *
     * @throws LoginRateLimitAuthenticationException if the budget is exceeded
     */
    public void charge(LoginRateLimitBudget budget, LoginRateLimitDebits debits) {
        var bucketName = budget.policy().name();

        final ConsumptionProbe probe;
        try {
            // Building the proxy and consuming the token share one try block, so a failure at
            // either step fails open.
            probe = budget.bucket(this.proxyManager).tryConsumeAndReturnRemaining(1);
        } catch (RuntimeException e) {
            this.metrics.recordAttempt(bucketName, "failed_open");
            log.warn("Login rate limit check failed; allowing the attempt through (fail-open)", e);
            return;
        }

        if (!probe.isConsumed()) {
            this.metrics.recordAttempt(bucketName, "rejected");
            log.info("Login rate limit rejected an attempt on the [{}] bucket", bucketName);
            // The exception carries the wait in whole seconds, derived from the bucket's own
            // refill estimate.
            throw new LoginRateLimitAuthenticationException(toRetryAfterSeconds(probe.getNanosToWaitForRefill()));
        }

        this.metrics.recordAttempt(bucketName, "consumed");
        // Tokens used is capacity minus remaining, clamped at zero; with capacity 5 and 3 tokens
        // left after this debit, 2 is recorded.
        this.metrics.recordTokensUsed(
                bucketName, Math.max(0, budget.policy().capacity().getAsLong() - probe.getRemainingTokens()));
        // Recorded only after a token was actually consumed: a fail-open miss or a rejection
        // records no debit.
        debits.add(budget);
    }

    /**
     * Turns the wait the bucket itself computed into the seconds a client can schedule a retry by.
     *
     * <p>Rounded up, because retrying a second early just gets rejected again, and never below
     * one second so the value keeps reading as a wait rather than <q>retry immediately</q>.
     */
    private static long toRetryAfterSeconds(long nanosToWaitForRefill) {
        // Ceiling division with a floor of one: 1,500,000,000 ns gives 1 + 1 = 2 s, exactly
        // 2,000,000,000 ns gives 2 s, and 0 ns gives 1 s.
        return Math.max(1, nanosToWaitForRefill / NANOS_PER_SECOND + (nanosToWaitForRefill % NANOS_PER_SECOND == 0 ? 0 : 1));
    }
}
