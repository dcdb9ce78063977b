/*
 * Replaces the key material of a user's SecuPass X after the user chose a new SecuPass: the
 * private key encrypted anew for both client versions, and the new salt.
 */
package com.dravanix.e2ee.domain.secupass.model.update;

import com.dravanix.e2ee.domain.secupass.model.SecuPassError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassX;
import com.dravanix.e2ee.domain.secupass.model.SecuPassesX;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UpdateSecuPassX {

    private final SecuPassesX secuPassesX;

    public Either<SecuPassError, SecuPassX> update(SecutransferUserId owner, String encryptedPrivateKeyV3, String encryptedPrivateKeyV2,
                                                   String encryptedPrivateKeyV2Salt) {
        return secuPassesX.update(owner, encryptedPrivateKeyV3, encryptedPrivateKeyV2, encryptedPrivateKeyV2Salt);
    }
}
