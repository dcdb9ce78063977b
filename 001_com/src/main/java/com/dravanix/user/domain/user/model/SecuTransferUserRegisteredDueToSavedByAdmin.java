/*
 * Raised when an administrator has saved a new user account. The account is stored already; the
 * repository's trigger only reloads it.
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
public class SecuTransferUserRegisteredDueToSavedByAdmin implements SecutransferUserEvent {

    @NonNull UUID secutransferUserId;
    @NonNull Instant when;

    public static SecuTransferUserRegisteredDueToSavedByAdmin now(SecutransferUserId secutransferUserId) {
        return new SecuTransferUserRegisteredDueToSavedByAdmin(secutransferUserId.getId(), Instant.now());
    }
}
