package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

/**
 * Too many account verification codes were asked for; the next one only comes after the wait.
 */
public class LoginAccountVerificationRequestedTooManyCodesException extends PostAuthenticationCheckException {

    public LoginAccountVerificationRequestedTooManyCodesException(final String message) {
        super(message);
    }

    @Override
    public AuthenticationErrorsEntry convertToErrorsEntry() {
        return new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.ACCOUNT_VERIFICATION_TOO_MANY_CODES);
    }
}
