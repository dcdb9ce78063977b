/*
 * The login chain's step for accounts whose password is stored here: form and Basic logins are
 * looked up by username or e-mail address through the security manager, and the submitted
 * password is checked against the stored hash with the password encoder. Directory (LDAP)
 * accounts have no local password and are left to the LDAP step. A wrong password is refused as
 * bad credentials before anything else about the account is told; a right one on a locked or
 * disabled account is refused as such.
 */
package com.dravanix.server.authentication.auth;

import com.dravanix.server.manager.security.SecurityManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
@Order(10)
@RequiredArgsConstructor
public class DatabaseAuthenticationProvider implements DRAVANIXAuthenticationProvider {

    private final SecurityManager securityManager;

    private final PasswordEncoder passwordEncoder;

    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
        // An unknown login name ends here with UsernameNotFoundException, which the chain counts
        // as bad credentials.
        final UserDetails userDetails = securityManager.loadUserByUsername(authentication.getName());
        final User user = unwrap(userDetails);
        if (user.isLdapUser()) {
            return null;
        }
        final Object credentials = authentication.getCredentials();
        if (credentials == null || !passwordMatches(credentials.toString(), user.getPasswordHash())) {
            throw new BadCredentialsException("Bad credentials");
        }
        if (!user.isAccountNonLocked()) {
            throw new LockedException("User account is locked.");
        }
        if (!user.isEnabled()) {
            throw new DisabledException("User account is disabled.");
        }
        final UsernamePasswordAuthenticationToken result = UsernamePasswordAuthenticationToken.authenticated(
                new UserDetailsWrapper(user), null, user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    private boolean passwordMatches(final String password, final String storedHash) {
        if (StringUtils.isEmpty(storedHash)) {
            return false;
        }
        try {
            return passwordEncoder.matches(password, storedHash);
        } catch (IllegalArgumentException e) {
            // A stored value without an encoder id (such as a placeholder) matches nothing.
            return false;
        }
    }

    private static User unwrap(final UserDetails userDetails) {
        if (userDetails instanceof UserDetailsWrapper wrapper && wrapper.getUserDetails() instanceof User user) {
            return user;
        }
        if (userDetails instanceof User user) {
            return user;
        }
        throw new BadCredentialsException("Bad credentials");
    }

    @Override
    public boolean supports(final Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
