/*
 * Resets a user's SecuPass X: the user loses the key pair and sets up a new SecuPass.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResetSecuPassX {

    private final SecuPassesX secuPassesX;

    public Either<SecuPassError, SecuPassX> reset(SecutransferUserId owner) {
        return secuPassesX.reset(owner);
    }
}
