/*
 * Raised when a user completes a sign-up: which account, its address, where the sign-up came from
 * and when. The account exists already; the repository's trigger only reloads it.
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
public class SecuTransferUserSignedUp implements SecutransferUserEvent {

    @NonNull UUID secutransferUserId;
    @NonNull SecutransferUserEmail secutransferUserEmail;
    @NonNull SignUpSource signUpSource;
    @NonNull Instant when;

    public static SecuTransferUserSignedUp now(SecutransferUserId secutransferUserId, SecutransferUserEmail secutransferUserEmail,
                                               SignUpSource signUpSource) {
        return new SecuTransferUserSignedUp(secutransferUserId.getId(), secutransferUserEmail, signUpSource, Instant.now());
    }
}
