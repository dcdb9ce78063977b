/*
 * A denied login with an optional AuthFailedType telling why. Built without a type when it wraps
 * another failure (such as a non-unique LDAP result); the type is then null.
 */
package com.dravanix.server.security.domain.auth.infrastructure;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.springframework.security.core.AuthenticationException;

@Getter
public class AuthenticationFailedException extends AuthenticationException {

    private final @Nullable AuthFailedType failedType;

    public AuthenticationFailedException(final String message, final AuthFailedType failedType) {
        super(message);
        this.failedType = failedType;
    }

    public AuthenticationFailedException(final String message, final Throwable cause) {
        super(message, cause);
        this.failedType = null;
    }
}
