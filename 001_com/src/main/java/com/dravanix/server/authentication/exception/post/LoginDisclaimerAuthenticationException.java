/*
 * Turns an unaccepted login disclaimer into its Authorization-Errors entry, adding the disclaimer
 * language as a detail only when one is known.
 */
package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

import java.util.Map;

import lombok.Getter;

/**
 * The login waits until the user accepts the login disclaimer; carries the language the disclaimer is shown in.
 */
@Getter
public class LoginDisclaimerAuthenticationException extends PostAuthenticationCheckException {

    /**
     * Key under which the language travels in the entry's details map.
     */
    public static final String DISCLAIMER_LANGUAGE_HEADER_PARAMETER = "Disclaimer-Language";

    private final String disclaimerLanguage;

    public LoginDisclaimerAuthenticationException(final String disclaimerLanguage) {
        super("Login disclaimer not accepted");
        this.disclaimerLanguage = disclaimerLanguage;
    }

    @Override
    public AuthenticationErrorsEntry convertToErrorsEntry() {
        // Map.of rejects null values, so a missing language yields the bare entry; a language such
        // as "de" gives details {Disclaimer-Language=de}.
        return disclaimerLanguage == null
                ? new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.LOGIN_DISCLAIMER_REQUIRED)
                : new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.LOGIN_DISCLAIMER_REQUIRED,
                        Map.of(DISCLAIMER_LANGUAGE_HEADER_PARAMETER, disclaimerLanguage));
    }
}
