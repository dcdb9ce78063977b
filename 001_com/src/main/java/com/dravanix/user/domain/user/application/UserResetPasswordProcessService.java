/*
 * Starts the self-service password reset for an address. The address must belong to an account;
 * an account that signs in through single sign-on (a directory or SAML) has no password here, and
 * a ROOT account may reset its password only when the root reset policy allows it. Each outcome
 * is triggered as a user-domain event, so its listeners react: the reset ticket and its mail, or
 * the notice that a reset is not possible. A step that did not start the reset answers why.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.model.User;
import com.dravanix.user.domain.user.model.RootPasswordResetPolicy;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserError;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordNotAllowedForRootAccount;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordProcessStarted;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordSSONotPossible;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import io.vavr.control.Either;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class UserResetPasswordProcessService {

    private final SecutransferUsers secutransferUsers;
    private final FindUserByEmail findUserByEmail;
    private final RootPasswordResetPolicy rootPasswordResetPolicy;

    /**
     * Empty when the reset process was started for the address' account.
     */
    @Transactional
    public Optional<SecutransferUserError> startResetPasswordProcessForUser(final String email) {
        final Either<ArgumentRelatedValidationErrors, SecutransferUserEmail> errorOrEmail = SecutransferUserEmail.from(email);
        if (Result.hasFailed(errorOrEmail)) {
            return Optional.of(SecutransferUserError.of(SecutransferUserError.Reason.EMAIL_INVALID));
        }
        final SecutransferUserEmail secutransferUserEmail = errorOrEmail.get();

        final User user = findUserByEmail.findUserByEmail(secutransferUserEmail.getEmail());
        if (user == null) {
            return Optional.of(SecutransferUserError.of(SecutransferUserError.Reason.USER_NOT_FOUND));
        }
        final SecutransferUserId secutransferUserId = SecutransferUserId.from(UUID.fromString(user.getUuid()));

        if (user.isSamlUser() || user.isLdapUser()) {
            secutransferUsers.trigger(SecutransferUserResetPasswordSSONotPossible.now(secutransferUserId));
            return Optional.of(SecutransferUserError.of(SecutransferUserError.Reason.PASSWORD_RESET_NOT_POSSIBLE_FOR_SSO));
        }
        if (user.isMemberOfRole("ROLE_ROOT") && !rootPasswordResetPolicy.isSelfServiceResetAllowed()) {
            secutransferUsers.trigger(SecutransferUserResetPasswordNotAllowedForRootAccount.now(secutransferUserId));
            return Optional.of(SecutransferUserError.of(SecutransferUserError.Reason.PASSWORD_RESET_NOT_ALLOWED_FOR_ROOT_ACCOUNT));
        }

        secutransferUsers.trigger(SecutransferUserResetPasswordProcessStarted.now(secutransferUserId, secutransferUserEmail));
        return Optional.empty();
    }
}
