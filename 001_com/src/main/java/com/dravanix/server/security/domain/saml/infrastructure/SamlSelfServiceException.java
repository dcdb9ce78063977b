/*
 * A SAML self-service request that can't be carried out, such as a refused key size or a missing
 * base URL; the message is meant for the administrator.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

public class SamlSelfServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SamlSelfServiceException(final String message) {
        super(message);
    }

    public SamlSelfServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
