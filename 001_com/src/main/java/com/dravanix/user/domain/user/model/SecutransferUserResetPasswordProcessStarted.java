/*
 * Raised when a user asks to reset a forgotten password. The listener that reacts creates the
 * password reset ticket and mails its link to the address.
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
public class SecutransferUserResetPasswordProcessStarted implements SecutransferUserEvent {

    @NonNull UUID secutransferUserId;
    @NonNull SecutransferUserEmail secutransferUserEmail;
    @NonNull Instant when;

    public static SecutransferUserResetPasswordProcessStarted now(SecutransferUserId secutransferUserId,
                                                                  SecutransferUserEmail secutransferUserEmail) {
        return new SecutransferUserResetPasswordProcessStarted(secutransferUserId.getId(), secutransferUserEmail, Instant.now());
    }
}
