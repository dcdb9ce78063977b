package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

/**
 * The account verification code given was wrong, expired or not asked for.
 */
public class LoginAccountVerificationCodeErrorException extends PostAuthenticationCheckException {

    public LoginAccountVerificationCodeErrorException(final String message) {
        super(message);
    }

    @Override
    public AuthenticationErrorsEntry convertToErrorsEntry() {
        return new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.ACCOUNT_VERIFICATION_CODE_ERROR);
    }
}
