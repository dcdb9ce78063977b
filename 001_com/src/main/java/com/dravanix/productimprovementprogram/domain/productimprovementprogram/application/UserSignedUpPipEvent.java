/*
 * Raised when a user completed a sign-up: the account type the account signs in with and where
 * the sign-up came from. The PIP client sends it as the tracking plan's "Account Created" event,
 * with the sign-up's source as the registration referrer.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import com.dravanix.user.domain.user.model.SignUpSource;

import lombok.NonNull;
import lombok.Value;

@Value
public class UserSignedUpPipEvent implements PipEvent {

    @NonNull PipUser.AccountType accountType;
    @NonNull SignUpSource signUpSource;
}
