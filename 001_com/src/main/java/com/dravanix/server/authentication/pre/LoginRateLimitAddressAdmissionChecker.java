/*
 * Pre-authentication check that debits one token from the remote-address budget of a login
 * attempt. A missing request, a missing attempt or an inapplicable address dimension leaves the
 * attempt uncharged. An exhausted bucket raises LoginRateLimitAuthenticationException from the
 * charging component.
 */
package com.dravanix.server.authentication.pre;

import com.dravanix.server.authentication.CurrentRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Charges the remote-address dimension of the login budgets during regular admission.
 *
 * <p>It runs before the account dimension (see the {@link Order} value), so that an abusive
 * address is rejected before the account dimension resolves the identifier.
 *
 * @see LoginRateLimitAccountAdmissionChecker
 */
@Component
@RequiredArgsConstructor
@Order(0)
public class LoginRateLimitAddressAdmissionChecker implements PreAuthenticationChecker {

    private final LoginRateLimitAdmission admission;

    private final LoginRateLimitCharging charging;

    @Override
    public void checkAuthentication(Authentication authentication) {
        // A successful debit is appended to this request's debits, which are later read back with
        // takeAll.
        CurrentRequest.retrieveCurrentRequest()
                .ifPresent(request -> LoginAttempt.of(authentication, request).flatMap(admission::addressBudget)
                        .ifPresent(budget -> charging.charge(budget, LoginRateLimitDebits.of(request))));
    }
}
