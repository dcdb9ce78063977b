/*
 * Replaces the key material of the logged-in user's SecuPass X.
 */
package com.dravanix.e2ee.domain.secupass.application;

import com.dravanix.e2ee.domain.secupass.model.SecuPassError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassX;
import com.dravanix.e2ee.domain.secupass.model.update.UpdateSecuPassX;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

/**
 * Carries no Spring stereotype; Lombok's constructor takes the two final fields.
 */
@RequiredArgsConstructor
public class UpdateSecuPassXService {

    private final FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService;
    private final UpdateSecuPassX updateSecuPassX;

    /**
     * The owner comes from the current login, not from an argument, so a caller only ever changes
     * its own SecuPass X; the three strings are passed on unchecked.
     */
    public Either<SecuPassError, SecuPassX> updateSecuPasses(String encryptedPrivateKeyV3, String encryptedPrivateKeyV2,
                                                             String encryptedPrivateKeyV2Salt) {
        // The login is resolved before update is called, so a failure there happens before the
        // store is touched.
        return updateSecuPassX.update(findCurrentlyAuthenticatedService.findCurrentlyAuthenticatedOrThrowException().getId(),
                encryptedPrivateKeyV3, encryptedPrivateKeyV2, encryptedPrivateKeyV2Salt);
    }
}
