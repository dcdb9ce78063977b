/*
 * Tells whether the user with a given email address has a SecuPass X (the version-3 SecuPass).
 * Fails with the address's validation errors for a malformed address; an unknown address has no
 * SecuPass.
 */
package com.dravanix.e2ee.domain.secupass.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.e2ee.domain.secupass.model.SecuPassesX;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class HasSecuPassForUserWithEmailService {

    private final IUserRepository userRepository;
    private final SecuPassesX secuPassesX;

    @Transactional(readOnly = true)
    public Either<ArgumentRelatedValidationErrors, Boolean> hasSecuPassForUserWithEmail(String email) {
        return SecutransferUserEmail.from(email).map(validEmail -> {
            IUser user = userRepository.findByAddress(validEmail.getEmail());
            return user != null && secuPassesX.findBy(SecutransferUserId.from(user.getUuid()).get()).isPresent();
        });
    }
}
