/*
 * Sets the new password a user chose through a password reset link. The link's process ticket
 * names the user; the password must be given, at most 200 characters long and satisfy the
 * password policy. The change is triggered as a user-domain event, whose listener stores the
 * password's hash, unlocks the account and confirms the change by mail. Checking that the ticket
 * is a valid password reset ticket, and closing it afterwards, is left to the caller.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IProcessTicket;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUserError;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUserPassword;
import com.dravanix.user.domain.user.model.SecutransferUserPasswordChanged;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import io.vavr.control.Either;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserResetPasswordService {

    private final SecutransferUsers secutransferUsers;
    private final IProcessManager processManager;
    private final ISecurityManager securityManager;

    public UserResetPasswordService(final SecutransferUsers secutransferUsers,
                                    final @Qualifier("processManager") IProcessManager processManager,
                                    final @Qualifier("securityManager") ISecurityManager securityManager) {
        this.secutransferUsers = secutransferUsers;
        this.processManager = processManager;
        this.securityManager = securityManager;
    }

    /**
     * The user as it is after the change, or why the password was not set.
     */
    @Transactional
    public Either<SecutransferUserError, SecutransferUser> changePassword(final String password, final String processTicket) {
        final IProcessTicket ticket = processManager.findProcessTicketByUuid(processTicket);
        if (ticket == null) {
            return Result.fail(SecutransferUserError.of(SecutransferUserError.Reason.PROCESS_TICKET_NOT_FOUND));
        }
        final Optional<SecutransferUser> user = SecutransferUserId.from(ticket.getUserUuid())
                .toJavaOptional()
                .flatMap(secutransferUsers::findBy);
        if (user.isEmpty()) {
            return Result.fail(SecutransferUserError.of(SecutransferUserError.Reason.USER_NOT_FOUND));
        }

        final Either<ArgumentRelatedValidationErrors, SecutransferUserPassword> errorOrPassword = SecutransferUserPassword.from(password);
        if (Result.hasFailed(errorOrPassword)) {
            return Result.fail(SecutransferUserError.of(SecutransferUserError.Reason.PASSWORD_INVALID));
        }
        if (!securityManager.isPasswordValid(password)) {
            return Result.fail(SecutransferUserError.of(SecutransferUserError.Reason.PASSWORD_POLICY_NOT_SATISFIED));
        }

        return Result.success(secutransferUsers.trigger(SecutransferUserPasswordChanged.now(user.get().getId(), errorOrPassword.get())));
    }
}
