/*
 * Tells whether the user with a given email address has a SecuPass in the store it is built
 * with. Not a component: the SecuPass X configuration builds it over the store of V3 SecuPasses,
 * and callers take it as optional. Fails with the address's validation errors for a malformed
 * address; an unknown address has no SecuPass.
 */
package com.dravanix.e2ee.domain.secupass.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.e2ee.domain.secupass.model.SecuPasses;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class HasSecuPassForUserWithEmailService {

    private final IUserRepository userRepository;
    private final SecuPasses secuPasses;

    @Transactional(readOnly = true)
    public Either<ArgumentRelatedValidationErrors, Boolean> hasSecuPassForUserWithEmail(String email) {
        return SecutransferUserEmail.from(email).map(validEmail -> {
            IUser user = userRepository.findByAddress(validEmail.getEmail());
            return user != null && secuPasses.findBy(SecutransferUserId.from(user.getUuid()).get()).isPresent();
        });
    }
}
