/*
 * The version-2 SecuPasses of the users, kept on the user with the key pair.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

public interface SecuPassesV2 {

    /**
     * Removes the user's version-2 SecuPass with the key pair.
     *
     * @return the SecuPass as it was
     */
    Either<SecuPassError, SecuPassV2> reset(SecutransferUserId owner);
}
