package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

/**
 * The account was disabled after too many wrong account verification codes.
 */
public class LoginAccountVerificationUserDisabledException extends PostAuthenticationCheckException {

    public LoginAccountVerificationUserDisabledException(final String message) {
        super(message);
    }

    @Override
    public AuthenticationErrorsEntry convertToErrorsEntry() {
        return new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.ACCOUNT_VERIFICATION_USER_DISABLED);
    }
}
