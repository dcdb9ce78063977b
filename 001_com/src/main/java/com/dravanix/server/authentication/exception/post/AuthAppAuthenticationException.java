/*
 * A post-authentication check failure for the auth app second factor. It holds the header error
 * code, an optional auth app URI, and a flag marking a wrongly entered code. It converts into an
 * errors entry that carries the URI under the Auth-App-Uri key only when a URI was given. A static
 * helper tells whether any failure in a batch was an incorrect code.
 */
package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;

@Getter
public class AuthAppAuthenticationException extends PostAuthenticationCheckException {

    public static final String AUTH_APP_URI_HEADER_PARAMETER = "Auth-App-Uri";

    private final HeaderUtil.AuthorizationError headerCode;

    private final String authAppUri;

    /**
     * Set true only through forIncorrectCode; both public constructors pass false.
     */
    private final boolean incorrectCode;

    public AuthAppAuthenticationException(HeaderUtil.AuthorizationError errorCode) {
        this(errorCode, null, false);
    }

    public AuthAppAuthenticationException(HeaderUtil.AuthorizationError errorCode, String authAppUri) {
        this(errorCode, authAppUri, false);
    }

    private AuthAppAuthenticationException(HeaderUtil.AuthorizationError errorCode, String authAppUri, boolean incorrectCode) {
        super("TFA auth app authentication failed.");
        this.headerCode = errorCode;
        this.authAppUri = authAppUri;
        this.incorrectCode = incorrectCode;
    }

    /**
     * Creates the exception for a wrongly entered auth app code.
     */
    public static AuthAppAuthenticationException forIncorrectCode() {
        return new AuthAppAuthenticationException(HeaderUtil.AuthorizationError.TFA_AUTH_APP_AUTHORIZATION_FAILED,
                null, true);
    }

    /**
     * An empty collection gives false. Other check exceptions, and auth app failures without the
     * flag, do not count.
     */
    public static boolean anyIncorrectCode(Collection<? extends PostAuthenticationCheckException> exceptions) {
        return exceptions.stream().anyMatch(e -> e instanceof AuthAppAuthenticationException authAppException &&
                authAppException.isIncorrectCode());
    }

    @Override
    public PostAuthenticationCheckException.AuthenticationErrorsEntry convertToErrorsEntry() {
        // Map.of rejects null values, hence the separate null branch. For example, a URI of x
        // yields an entry with the header code and the parameter map {Auth-App-Uri: x}.
        return authAppUri == null ? new AuthenticationErrorsEntry(headerCode)
                : new AuthenticationErrorsEntry(headerCode, Map.of(AUTH_APP_URI_HEADER_PARAMETER, authAppUri));
    }
}
