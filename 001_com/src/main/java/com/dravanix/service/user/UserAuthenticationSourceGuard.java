/*
 * Keeps a user's authentication source as stored when the user's own data is saved: whether the
 * account logs in through a directory (LDAP) or single sign-on (SAML) is set by the server, never
 * by a submitted form.
 */
package com.dravanix.service.user;

import com.dravanix.model.IUser;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;
import org.springframework.security.access.AccessDeniedException;

@UtilityClass
public class UserAuthenticationSourceGuard {

    /**
     * Refuses a submitted user whose LDAP or SAML flag differs from the stored account's. Without a
     * stored account there is nothing to compare.
     *
     * @throws AccessDeniedException when the submitted flags would change the authentication source
     */
    public static void checkUnchanged(final IUser submitted, final @Nullable IUser existing) {
        if (existing == null) {
            return;
        }
        if (submitted.isLdapUser() != existing.isLdapUser() || submitted.isSamlUser() != existing.isSamlUser()) {
            throw new AccessDeniedException("The authentication source of user [" + existing.getUuid() + "] cannot be changed");
        }
    }
}
