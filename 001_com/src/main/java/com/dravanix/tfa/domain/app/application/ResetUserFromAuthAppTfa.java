/*
 * Resets a user's authenticator-app login: the user's registration (secret) is removed, so the
 * next login that asks for the app starts a new setup. A user without a registration is reset all
 * the same; an unknown user fails.
 */
package com.dravanix.tfa.domain.app.application;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistrationRepository;
import com.dravanix.tfa.domain.app.model.AuthAppDomainErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppError;

import io.vavr.control.Either;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class ResetUserFromAuthAppTfa {

    private final TfaAuthAppSettings tfaAuthAppSettings;
    private final TfaAuthAppRegistrationRepository tfaAuthAppRegistrationRepository;

    public Either<AuthAppError, AuthAppReset> resetUser(final String userUuid) {
        if (tfaAuthAppSettings.findUser(userUuid) == null) {
            return Result.fail(AuthAppError.of(AuthAppDomainErrorCode.USER_NOT_FOUND, "No user with uuid " + userUuid));
        }
        tfaAuthAppRegistrationRepository.findById(userUuid).ifPresent(tfaAuthAppRegistrationRepository::delete);
        log.info("Authenticator app registration of user [{}] reset", userUuid);
        return Result.success(new AuthAppReset(UUID.fromString(userUuid)));
    }

    /**
     * The user whose authenticator app was reset.
     */
    @Value
    public static class AuthAppReset {
        UUID forUser;
    }
}
