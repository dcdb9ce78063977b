/*
 * Resets a user's version-2 SecuPass: the user loses the key pair and sets up a new SecuPass.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResetSecuPassV2 {

    private final SecuPassesV2 secuPassesV2;

    public Either<SecuPassError, SecuPassV2> reset(SecutransferUserId owner) {
        return secuPassesV2.reset(owner);
    }
}
