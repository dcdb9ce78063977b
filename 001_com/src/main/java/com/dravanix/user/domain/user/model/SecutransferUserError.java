/*
 * The failure side of the user domain's password reset steps: why a reset could not be started
 * or a new password could not be set. The reason's error code is what REST callers and logs see.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.domain.commons.model.ErrorCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

@Value
public class SecutransferUserError {

    @Getter
    @RequiredArgsConstructor
    public enum Reason implements ErrorCode {
        EMAIL_INVALID("email.invalid"),
        USER_NOT_FOUND("user.not.found"),
        PASSWORD_RESET_NOT_POSSIBLE_FOR_SSO("password.reset.not.possible.for.sso"),
        PASSWORD_RESET_NOT_ALLOWED_FOR_ROOT_ACCOUNT("password.reset.not.allowed.for.root.account"),
        PROCESS_TICKET_NOT_FOUND("link.is.expired"),
        PASSWORD_INVALID("password.invalid"),
        PASSWORD_POLICY_NOT_SATISFIED("password.policy.not.satisfied");

        private final String errorCode;
    }

    Reason reason;

    public static SecutransferUserError of(final Reason reason) {
        return new SecutransferUserError(reason);
    }
}
