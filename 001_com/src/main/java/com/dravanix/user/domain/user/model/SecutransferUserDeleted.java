/*
 * Raised when a user account is deleted. It carries everything the user was (id, address, name,
 * state, account type and public key), so the repository's trigger can answer the user without
 * the stored record.
 */
package com.dravanix.user.domain.user.model;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class SecutransferUserDeleted implements SecutransferUserEvent {

    @Getter(AccessLevel.NONE)
    private final @NonNull SecutransferUserId secutransferUserId;
    private final @NonNull SecutransferUserEmail secutransferUserEmail;
    private final @NonNull SecutransferUserFullName secutransferUserFullName;
    private final @NonNull SecutransferUserState secutransferUserState;
    private final @NonNull SecutransferUserAccountType secutransferUserAccountType;
    private final @NonNull SecutransferUserPublicKeyInformation publicKeyInformation;
    private final @NonNull Instant when;

    public static SecutransferUserDeleted now(SecutransferUserId secutransferUserId, SecutransferUserEmail secutransferUserEmail,
                                              SecutransferUserFullName secutransferUserFullName, SecutransferUserState secutransferUserState,
                                              SecutransferUserAccountType secutransferUserAccountType,
                                              SecutransferUserPublicKeyInformation publicKeyInformation) {
        return new SecutransferUserDeleted(secutransferUserId, secutransferUserEmail, secutransferUserFullName, secutransferUserState,
                secutransferUserAccountType, publicKeyInformation, Instant.now());
    }

    /**
     * Stands in for the suppressed getter, so callers use secutransferUserId() rather than
     * getSecutransferUserId().
     */
    public SecutransferUserId secutransferUserId() {
        return secutransferUserId;
    }
}
