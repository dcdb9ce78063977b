/*
 * Enforces two-factor login with an authenticator app after the password step, and leaves OAuth2
 * and JWT tokens alone. The user is loaded by login name, and
 * CheckIfUserIsConfiguredAndRegisteredForAuthAppTfa reports whether the app is required and
 * already registered. An unregistered user who sends no code is registered, and the login aborts
 * with the setup QR code URI. Otherwise the code sent in CustomWebAuthenticationDetails is
 * verified. Every outcome except a verified code ends in an exception, and failed verifications
 * are audited through AuditTfaFailed.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.authentication.audit.AuditTfaFailed;
import com.dravanix.server.authentication.audit.TfaFailureReason;
import com.dravanix.server.authentication.audit.TfaMethod;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.aborting.LoginAbortingAuthenticationException;
import com.dravanix.server.authentication.exception.post.AuthAppAuthenticationException;
import com.dravanix.server.manager.user.FindDravanixUserInDatabaseByEmailOrUsername;
import com.dravanix.server.model.User;
import com.dravanix.server.oauth2.infrastructure.Oauth2UserAuthenticationToken;
import com.dravanix.tfa.domain.app.application.CheckIfUserIsConfiguredAndRegisteredForAuthAppTfa;
import com.dravanix.tfa.domain.app.application.RegisterUserForAuthAppTfa;
import com.dravanix.tfa.domain.app.application.TfaAuthAppUserConfigurationDTO;
import com.dravanix.tfa.domain.app.application.VerifyUserTfaAuthAppCode;
import com.dravanix.tfa.domain.app.model.AuthAppCodeVerificationErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppDomainErrorCode;
import com.dravanix.tfa.domain.app.model.AuthAppError;
import com.dravanix.tfa.domain.app.model.AuthAppErrorCode;
import com.dravanix.tfa.domain.app.model.TotpQrCode;
import com.dravanix.util.HeaderUtil;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Checks if the user is configured to have two-factor authentication via an authenticator app.
 * If so, and the user is not registered yet, a new registration is triggered. In case he was already registered,
 * his current authenticator code is verified if it is valid.
 */
@Component("tfaAuthAppAuthChecker")
@RequiredArgsConstructor
@Log4j2
@Order(6)
public class TfaAuthAppAuthenticationChecker implements PostAuthenticationChecker {

    private final FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername;
    private final CheckIfUserIsConfiguredAndRegisteredForAuthAppTfa checkIfUserIsConfiguredAndRegisteredForAuthAppTfa;
    private final RegisterUserForAuthAppTfa registerUserForAuthAppTfa;
    private final VerifyUserTfaAuthAppCode verifyUserTfaAuthAppCode;
    private final AuditTfaFailed auditTfaFailed;

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public void checkAuthentication(final Authentication authentication) throws AuthenticationException {
        if (authentication instanceof Oauth2UserAuthenticationToken || authentication instanceof JwtAuthenticationToken) {
            // oauth and jwt logins are not checked here
            return;
        }

        final String username = authentication.getName();
        // The name is passed as both the email and the username argument; an unknown user is
        // logged and the login continues without a TFA check.
        final User user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(username, username);
        if (user == null) {
            log.error("Unable to find user for TFA auth app. This should not be possible");
            return;
        }

        // The Either holds an AuthAppError on failure or the configuration DTO on success; a
        // failure is handled like an unknown user and does not block the login.
        final Either<AuthAppError, TfaAuthAppUserConfigurationDTO> authAppUserConfigurationResult =
            checkIfUserIsConfiguredAndRegisteredForAuthAppTfa.checkForUser(user.getUuid());

        if (Result.hasFailed(authAppUserConfigurationResult)) {
            log.error("Unable to find user for tfa app. This should not be possible");
            return;
        }

        final TfaAuthAppUserConfigurationDTO userConfiguredForTfa = Result.getSuccess(authAppUserConfigurationResult);

        if (!userConfiguredForTfa.getIsUserConfiguredToUseAuthAppTfa()) {
            // user does not use tfa auth app, so continue login
            return;
        }

        // when we reach this point, the user has logged in with his username and password and is also configured for two-factor
        // authentication using an authenticator app

        final String userGivenAuthAppCode = authentication.getDetails() instanceof CustomWebAuthenticationDetails
            ? ((CustomWebAuthenticationDetails) authentication.getDetails()).getUserGivenAuthAppCode()
            : null;

        // Unregistered with no code leads to registration. Unregistered with a code, or
        // registered, leads to verification, so a registered user without a code still reaches the
        // verifier with null.
        if (!userConfiguredForTfa.getIsUserRegistered() && userGivenAuthAppCode == null) {
            // the user is not registered yet -> we first need to register user and show the qr code URI for setup in next response
            startRegistrationForUser(user);
        } else {
            verifyCodeForUser(user, userGivenAuthAppCode);
        }
    }

    /**
     * Returns normally only when VerifyUserTfaAuthAppCode succeeds. Every failure throws
     * AuthAppAuthenticationException, which is what stops the login.
     */
    private void verifyCodeForUser(final User user, final String userGivenAuthAppCode) {
        final Either<AuthAppError, String> codeVerificationResult =
            verifyUserTfaAuthAppCode.verify(user.getUuid(), userGivenAuthAppCode);
        if (Result.hasSucceeded(codeVerificationResult)) {
            return;
        }
        // A null or empty code fails with the generic authorization error before any audit call,
        // so no failed-TFA audit entry is written for it.
        if (StringUtils.isEmpty(userGivenAuthAppCode)) {
            throw new AuthAppAuthenticationException(HeaderUtil.AuthorizationError.TFA_AUTH_APP_AUTHORIZATION_FAILED);
        }
        // The reason is compared by reference against AuthAppDomainErrorCode and
        // AuthAppCodeVerificationErrorCode constants to pick the audit reason and the exception.
        final AuthAppErrorCode authAppError = Result.getFailure(codeVerificationResult).getReason();

        // Failure budget exhausted
        if (authAppError == AuthAppDomainErrorCode.TOTP_FAILURE_BUDGET_EXHAUSTED) {
            // Audited as ATTEMPT_LIMIT_REACHED and answered with the generic error, not the
            // incorrect-code exception.
            auditTfaFailed.tfaFailed(user.getEmail(), TfaMethod.AUTH_APP, TfaFailureReason.ATTEMPT_LIMIT_REACHED);
            log.warn("Authenticator code of user [{}] refused unchecked: failure budget exhausted", user.getUuid());
            throw new AuthAppAuthenticationException(HeaderUtil.AuthorizationError.TFA_AUTH_APP_AUTHORIZATION_FAILED);
        } else {
            // Any other failure reason is audited as INVALID_CODE before the exception type is
            // chosen below.
            auditTfaFailed.tfaFailed(user.getEmail(), TfaMethod.AUTH_APP, TfaFailureReason.INVALID_CODE);
        }

        // User's code is not valid
        throw authAppError == AuthAppCodeVerificationErrorCode.PROVIDED_TOTP_CODE_NOT_CORRECT
            ? AuthAppAuthenticationException.forIncorrectCode()
            : new AuthAppAuthenticationException(HeaderUtil.AuthorizationError.TFA_AUTH_APP_AUTHORIZATION_FAILED);
    }

    /**
     * Registration never completes the login. On success it throws with the QR code URI for the
     * client, and on failure it throws LoginAbortingAuthenticationException with the error text.
     */
    private void startRegistrationForUser(final User user) {
        // register the user for the authenticator app
        final Either<AuthAppError, TotpQrCode> authRegistrationResult = registerUserForAuthAppTfa.registerUser(user.getUuid());

        if (Result.hasSucceeded(authRegistrationResult)) {
            final TotpQrCode data = Result.getSuccess(authRegistrationResult);
            // We abort the login and send the URI to the client so the user can register
            throw new AuthAppAuthenticationException(HeaderUtil.AuthorizationError.TFA_AUTH_APP_REGISTRATION_REQUIRED, data.getUri().toString());
        } else {
            final AuthAppError authAppError = Result.getFailure(authRegistrationResult);
            // The error is logged with the user UUID, and its toString also becomes the exception
            // message.
            log.error("Could not register user [{}] for tfa app with error: {}", user.getUuid(), authAppError);
            throw new LoginAbortingAuthenticationException(authAppError.toString());
        }
    }
}
