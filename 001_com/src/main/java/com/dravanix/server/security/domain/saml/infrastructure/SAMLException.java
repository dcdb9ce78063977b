/*
 * A failed SAML single sign-on. The chained manager treats it as aborting (no further provider is
 * tried) and the login audit records it as SSO_FAILED.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import org.springframework.security.core.AuthenticationException;

public class SAMLException extends AuthenticationException {

    public SAMLException(final String message) {
        super(message);
    }

    public SAMLException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
