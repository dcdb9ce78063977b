/*
 * An LDAP directory entry could not be mapped onto the local account, e.g. because an attribute
 * the login needs is missing. The login fails.
 */
package com.dravanix.server.authentication.mapping;

import org.springframework.security.authentication.AuthenticationServiceException;

public class LdapMappingException extends AuthenticationServiceException {

    public LdapMappingException(final String message) {
        super(message);
    }
}
