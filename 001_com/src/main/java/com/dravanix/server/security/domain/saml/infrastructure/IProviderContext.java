/*
 * What an external login (a SAML assertion or an LDAP directory entry) tells about the user: the
 * values of its attributes by name, and the names of the groups it lists. The attribute and group
 * mappings read a login through this view only.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import java.util.List;

public interface IProviderContext {

    /**
     * The value of the named attribute, the first one when it has several; null when the login
     * has no such attribute.
     */
    String getAttribute(String name);

    /**
     * The names of the groups the login lists; empty when it lists none.
     */
    List<String> getGroups();
}
