/*
 * The login against the configured LDAP directories (Active Directory or another LDAP server).
 * It finds the login name in the enabled directories, checks the password by binding as the
 * entry found, and turns the entry into the local account that the login continues with.
 */
package com.dravanix.server.manager.ldap;

import com.dravanix.server.model.User;

import org.springframework.security.core.AuthenticationException;

public interface ILdapManager {

    /**
     * Whether at least one LDAP directory is switched on.
     */
    boolean isLdapEnabled();

    /**
     * Checks the login name and password against the enabled directories, in their configured
     * order, and returns the local account mapped from the directory entry; the account is created
     * on its first login.
     *
     * @throws AuthenticationException when no directory knows the login name, the password is
     *                                 wrong, or the directory reports the account as disabled
     */
    User authenticate(String loginName, String password) throws AuthenticationException;

    /**
     * As authenticate, without the password check: for a login name already proven elsewhere (the
     * Kerberos ticket of a single sign-on).
     *
     * @throws AuthenticationException when no directory knows the login name or the directory
     *                                 reports the account as disabled
     */
    User findUser(String loginName) throws AuthenticationException;
}
