/*
 * Raised when the owner of a ROOT account asks to reset its password while the self-service
 * reset is not allowed for ROOT accounts. The listener that reacts tells the owner by mail.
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
public class SecutransferUserResetPasswordNotAllowedForRootAccount implements SecutransferUserEvent {

    @NonNull UUID secutransferUserId;
    @NonNull Instant when;

    public static SecutransferUserResetPasswordNotAllowedForRootAccount now(SecutransferUserId secutransferUserId) {
        return new SecutransferUserResetPasswordNotAllowedForRootAccount(secutransferUserId.getId(), Instant.now());
    }
}
