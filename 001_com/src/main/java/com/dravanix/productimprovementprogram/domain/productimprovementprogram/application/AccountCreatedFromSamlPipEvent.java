/*
 * Raised when the first login through a SAML identity provider created a new account. The PIP
 * client sends it as the tracking plan's "Account Created" event of a SAML account.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AccountCreatedFromSamlPipEvent implements PipEvent {

    public static AccountCreatedFromSamlPipEvent from() {
        return new AccountCreatedFromSamlPipEvent();
    }
}
