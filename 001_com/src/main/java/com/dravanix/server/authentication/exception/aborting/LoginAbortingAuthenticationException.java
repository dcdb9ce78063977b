/*
 * A login failure that ends the whole login at once: the chained manager tries no further
 * provider or checker after it.
 */
package com.dravanix.server.authentication.exception.aborting;

import org.springframework.security.core.AuthenticationException;

public class LoginAbortingAuthenticationException extends AuthenticationException {

    public LoginAbortingAuthenticationException(final String message) {
        super(message);
    }

    public LoginAbortingAuthenticationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
