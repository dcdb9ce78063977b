/*
 * Tells whether a user's groups oblige login with an authenticator app (dravanix.obligation.tfa.app)
 * and whether the user has already set the app up.
 */
package com.dravanix.tfa.domain.app.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.model.User;
import com.dravanix.server.util.TfaUtil;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistration;
import com.dravanix.tfa.domain.app.infrastructure.TfaAuthAppRegistrationRepository;
import com.dravanix.tfa.domain.app.model.AuthAppDomainErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppError;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Answers from stored state only and changes nothing; the two flags are worked out independently,
 * so a user may be configured but not registered, or the reverse.
 */
@Service
@RequiredArgsConstructor
public class CheckIfUserIsConfiguredAndRegisteredForAuthAppTfa {

    private final TfaAuthAppSettings tfaAuthAppSettings;
    private final IConfigManager configManager;
    private final TfaAuthAppRegistrationRepository tfaAuthAppRegistrationRepository;

    /**
     * Fails with USER_NOT_FOUND when the settings lookup gives null, which includes a uuid whose
     * user is not a User entity; otherwise it always succeeds.
     */
    public Either<AuthAppError, TfaAuthAppUserConfigurationDTO> checkForUser(final String userUuid) {
        User user = tfaAuthAppSettings.findUser(userUuid);
        if (user == null) {
            return Result.fail(AuthAppError.of(AuthAppDomainErrorCode.USER_NOT_FOUND, "No user with uuid " + userUuid));
        }
        // Boolean.TRUE.equals turns a null answer into false, so only an explicit true counts as
        // configured.
        boolean configured = Boolean.TRUE.equals(TfaUtil.isTfaAuthAppActivatedForLoggedinUser(user, configManager));
        // True only when a row exists and its first correct code has been entered; a started but
        // unconfirmed setup still reads as false.
        boolean registered = tfaAuthAppRegistrationRepository.findById(userUuid)
                .map(TfaAuthAppRegistration::isRegistered)
                .orElse(false);
        return Result.success(new TfaAuthAppUserConfigurationDTO(configured, registered));
    }
}
