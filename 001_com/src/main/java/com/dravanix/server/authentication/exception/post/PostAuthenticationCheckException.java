/*
 * A failed post-authentication check. It does not end the login by itself: the chained manager
 * collects it with the other checks' failures, and each one becomes an entry of the
 * Authorization-Errors header that tells the client what it still has to provide.
 */
package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

import java.util.Map;

import org.springframework.security.core.AuthenticationException;

public abstract class PostAuthenticationCheckException extends AuthenticationException {

    protected PostAuthenticationCheckException(final String message) {
        super(message);
    }

    protected PostAuthenticationCheckException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * The entry this failure contributes to the Authorization-Errors header.
     */
    public abstract AuthenticationErrorsEntry convertToErrorsEntry();

    /**
     * One element of the JSON list sent in the Authorization-Errors header: the error code and
     * the values that go with it (for example the Retry-After seconds or an auth app URI).
     */
    public record AuthenticationErrorsEntry(HeaderUtil.AuthorizationError code, Map<String, String> details) {

        public AuthenticationErrorsEntry(final HeaderUtil.AuthorizationError code) {
            this(code, Map.of());
        }
    }
}
