/*
 * Raised when a user asks to reset the password of an account that signs in through single
 * sign-on (a directory or SAML), whose password is not kept here.
 */
package com.dravanix.user.domain.user.model;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecutransferUserResetPasswordSSONotPossible implements SecutransferUserEvent {

    @NonNull UUID secutransferUserId;
    @NonNull Instant when;

    public static SecutransferUserResetPasswordSSONotPossible now(SecutransferUserId secutransferUserId) {
        return new SecutransferUserResetPasswordSSONotPossible(secutransferUserId.getId(), Instant.now());
    }
}
