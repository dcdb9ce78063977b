/*
 * Raised when a user has created an account through the sign-up. The PIP client sends it as the
 * tracking plan's "Account Created" event of an e-mail account.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AccountCreatedFromSignupPipEvent implements PipEvent {

    public static AccountCreatedFromSignupPipEvent from() {
        return new AccountCreatedFromSignupPipEvent();
    }
}
