/*
 * Where a user account signs in: with its e-mail address and a password kept here, through a
 * directory (LDAP) or through a SAML identity provider.
 */
package com.dravanix.user.domain.user.model;

public enum SecutransferUserAccountType {
    EMAIL,
    LDAP,
    SAML;

    /**
     * An account flagged as both SAML and LDAP user counts as SAML, the way the PIP account type
     * reads it.
     */
    public static SecutransferUserAccountType from(boolean samlUser, boolean ldapUser) {
        if (samlUser) {
            return SAML;
        }
        return ldapUser ? LDAP : EMAIL;
    }
}
