/*
 * Raised when a new account was verified before its first login, by the activation key or the
 * first password, both of which reach the owner by e-mail. The PIP client sends it as the
 * tracking plan's "Account Verified" event with the verification method.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.NonNull;
import lombok.Value;

@Value
public class AccountVerifiedPipEvent implements PipEvent {

    /**
     * The verification method of the accounts verified through a link or key sent by e-mail.
     */
    public static final String EMAIL = "email";

    @NonNull String verificationMethod;
}
