/*
 * Pre-authentication check that resolves the account budget of a login attempt and debits one
 * token from it. Its Order value places it after the address and captcha checkers. A missing
 * request, an unusable attempt or no applicable budget each skip the charge silently; only an
 * exhausted bucket throws, from the charging step.
 */
package com.dravanix.server.authentication.pre;

import com.dravanix.server.authentication.CurrentRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Charges the account identity dimension of the login budgets during regular admission.
 *
 * @see LoginRateLimitAddressAdmissionChecker
 */
@Component
@RequiredArgsConstructor
@Order(3)
public class LoginRateLimitAccountAdmissionChecker implements PreAuthenticationChecker {

    private final LoginRateLimitAdmission admission;

    private final LoginRateLimitCharging charging;

    @Override
    public void checkAuthentication(Authentication authentication) {
        // The debits list comes from the same request attribute that the address checker uses, so
        // both charges accumulate in one list.
        CurrentRequest.retrieveCurrentRequest()
                .ifPresent(request -> LoginAttempt.of(authentication, request).flatMap(admission::accountBudget)
                        .ifPresent(budget -> charging.charge(budget, LoginRateLimitDebits.of(request))));
    }
}
