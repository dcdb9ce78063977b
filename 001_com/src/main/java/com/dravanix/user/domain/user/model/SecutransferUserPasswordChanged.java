/*
 * Raised when a user sets a new password, such as through a password reset link. The listener
 * that reacts stores the password's hash, completes and unlocks the account and confirms the change
 * by mail.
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
public class SecutransferUserPasswordChanged implements SecutransferUserEvent {

    @NonNull UUID secutransferUserId;
    @NonNull SecutransferUserPassword secutransferUserPassword;
    @NonNull Instant when;

    public static SecutransferUserPasswordChanged now(SecutransferUserId secutransferUserId, SecutransferUserPassword secutransferUserPassword) {
        return new SecutransferUserPasswordChanged(secutransferUserId.getId(), secutransferUserPassword, Instant.now());
    }
}
