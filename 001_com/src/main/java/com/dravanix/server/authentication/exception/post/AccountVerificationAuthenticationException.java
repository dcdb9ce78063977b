package com.dravanix.server.authentication.exception.post;

import com.dravanix.server.manager.verification.ILoginAccountVerificationManager;
import com.dravanix.util.HeaderUtil;

import lombok.Getter;

/**
 * The login waits for the account verification code the user gets by mail. When sendVerificationCode is set, a new
 * code is generated and sent as the exception is made; a client that can't answer the code at once gets none.
 */
@Getter
public class AccountVerificationAuthenticationException extends PostAuthenticationCheckException {

    private final String username;

    private final boolean verificationCodeSent;

    public AccountVerificationAuthenticationException(final String username,
                                                      final ILoginAccountVerificationManager loginAccountVerificationManager,
                                                      final boolean sendVerificationCode) {
        super("Account verification required for login");
        this.username = username;
        if (sendVerificationCode) {
            loginAccountVerificationManager.generateVerificationCodeAndSendNotification(username);
        }
        this.verificationCodeSent = sendVerificationCode;
    }

    @Override
    public AuthenticationErrorsEntry convertToErrorsEntry() {
        return new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.ACCOUNT_VERIFICATION_REQUIRED);
    }
}
