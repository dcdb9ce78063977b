/*
 * For a user authenticated against LDAP, reloads the user record by UUID, clears its stored LDAP
 * password hash, sets its state to 40 and saves it. Users who cannot be resolved from the
 * Authentication, or who are not LDAP users, are skipped with a log entry, and the login continues
 * in both cases.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;
import com.dravanix.server.security.AuthenticationHelper;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * {@link PostAuthenticationChecker} which updates the user password if the logged in user is an ldap user.
 */
@RequiredArgsConstructor
@Component("ldapUserPasswordUpdatingPostAuthenticationChecker")
@Log4j2
@Order(7)
public class LDAPUserPasswordUpdatingPostAuthenticationChecker implements PostAuthenticationChecker {

    private final SaveUser saveUser;
    private final FindUserByUuid findUserByUuid;

    @Override
    public void checkAuthentication(final Authentication authentication) {
        final IUser user = AuthenticationHelper.getUserFromAuthentication(authentication);
        if (user == null) {
            log.error("Unable to find user for updating ldap user. This should not be possible");
            return;
        }
        if (!user.isLdapUser()) {
            log.debug("User [{}] is not a ldap user. Skipping password updating processor.", user.getUuid());
            return;
        }
        // The record is fetched again through FindUserByUuid instead of being changed on the
        // authenticated principal. The cast to the concrete User is what reaches
        // clearLdapPasswordHash, so a record of another IUser type would throw ClassCastException.
        final IUser databaseUser = findUserByUuid.findUserByUuid(user.getUuid());
        ((User) databaseUser).clearLdapPasswordHash();
        databaseUser.setState(40);
        saveUser.saveUser(databaseUser);
        log.debug("Setting mock password hash for LDAP user [{}]", databaseUser.getUuid());
    }
}
