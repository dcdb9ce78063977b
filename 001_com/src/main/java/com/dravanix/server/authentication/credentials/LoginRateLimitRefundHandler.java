/*
 * Returns login rate limit tokens after a successful credential check. When told the credentials
 * were valid, it looks up the current request and reads the budgets that request was charged
 * against. It then adds one token back to each budget's bucket through the shared proxy manager
 * and records a refund metric under the budget's policy name.
 */
package com.dravanix.server.authentication.credentials;

import com.dravanix.server.authentication.CurrentRequest;
import com.dravanix.server.authentication.config.LoginRateLimitMetrics;
import com.dravanix.server.authentication.pre.LoginRateLimitBudget;
import com.dravanix.server.authentication.pre.LoginRateLimitDebits;

import io.github.bucket4j.distributed.proxy.ProxyManager;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Returns the tokens a login attempt took to the buckets it charged once the username/password candidate
 * proves valid.
 *
 * <p>A failed refund is caught, logged as a warning and swallowed, so the charge merely stands.</p>
 */
@Component
@Log4j2
public class LoginRateLimitRefundHandler implements CredentialsValidatedHandler {

    private final ProxyManager<String> proxyManager;

    private final LoginRateLimitMetrics metrics;

    public LoginRateLimitRefundHandler(@Qualifier("loginRateLimitingProxyManager") ProxyManager<String> proxyManager,
            LoginRateLimitMetrics metrics) {
        this.proxyManager = proxyManager;
        this.metrics = metrics;
    }

    @Override
    public void onCredentialsValidated(Authentication authentication) {
        // With no current request the Optional is empty and nothing is refunded. Each budget from
        // takeAll is refunded on its own, so one failing refund does not stop the others.
        CurrentRequest.retrieveCurrentRequest()
                .map(LoginRateLimitDebits::of)
                .ifPresent(debits -> debits.takeAll().forEach(this::refund));
    }

    /**
     * Best-effort: any runtime failure is logged and the attempt stays charged.
     */
    private void refund(LoginRateLimitBudget budget) {
        try {
            // One token per budget, so a budget listed twice gets two tokens back. The metric is
            // recorded only after addTokens returns without throwing.
            budget.bucket(proxyManager).addTokens(1);
            metrics.recordRefund(budget.policy().name());
        } catch (RuntimeException e) {
            log.warn("Login rate limit refund failed; the attempt stays charged", e);
        }
    }
}
