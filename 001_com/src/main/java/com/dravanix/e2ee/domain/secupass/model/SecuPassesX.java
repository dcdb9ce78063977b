/*
 * The SecuPasses X of the users.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import java.util.Optional;

public interface SecuPassesX {

    /**
     * The user's SecuPass X; empty for a user without one, or an unknown user.
     */
    Optional<SecuPassX> findBy(SecutransferUserId owner);

    /**
     * Replaces the encrypted private keys and the salt of the user's SecuPass X; the key pair
     * stays.
     */
    Either<SecuPassError, SecuPassX> update(SecutransferUserId owner, String encryptedPrivateKeyV3, String encryptedPrivateKeyV2,
                                            String encryptedPrivateKeyV2Salt);

    /**
     * Removes the user's SecuPass X with the key pair.
     *
     * @return the SecuPass X as it was
     */
    Either<SecuPassError, SecuPassX> reset(SecutransferUserId owner);
}
