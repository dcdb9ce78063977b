package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

/**
 * The account was locked for a while after too many wrong account verification codes.
 */
public class LoginAccountVerificationUserLockedException extends PostAuthenticationCheckException {

    public LoginAccountVerificationUserLockedException(final String message) {
        super(message);
    }

    @Override
    public AuthenticationErrorsEntry convertToErrorsEntry() {
        return new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.ACCOUNT_VERIFICATION_USER_LOCKED);
    }
}
