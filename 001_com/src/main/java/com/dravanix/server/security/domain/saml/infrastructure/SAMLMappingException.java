/*
 * The user behind a SAML login could not be mapped onto a local account, e.g. because an attribute
 * the account needs is missing or the login would take over an account it does not own. The SSO
 * login fails.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

public class SAMLMappingException extends SAMLException {

    public SAMLMappingException(final String message) {
        super(message);
    }
}
