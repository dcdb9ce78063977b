/*
 * The login chain's LDAP step for form and Basic logins: it checks the login name and password
 * against the configured LDAP directories through ILdapManager and answers the local account the
 * directory entry maps to. With no directory switched on it answers nothing, so the chain goes on
 * without counting a failure.
 */
package com.dravanix.server.authentication.auth;

import com.dravanix.server.manager.ldap.ILdapManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
@Order(20)
@RequiredArgsConstructor
public class LdapAuthenticationProvider implements DRAVANIXAuthenticationProvider {

    private final ILdapManager ldapManager;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        if (!ldapManager.isLdapEnabled()) {
            return null;
        }
        final Object credentials = authentication.getCredentials();
        final User user = ldapManager.authenticate(authentication.getName(), credentials == null ? null : credentials.toString());
        // The directory checked the password, but a lock on the local account still holds.
        if (!user.isAccountNonLocked()) {
            throw new LockedException("User account is locked.");
        }
        final UsernamePasswordAuthenticationToken result = UsernamePasswordAuthenticationToken.authenticated(
                new UserDetailsWrapper(user), null, user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
