/*
 * The login chain's step for a Windows/Kerberos single sign-on: the Negotiate handshake already
 * proved the account name, so the provider only looks the name up in the configured LDAP
 * directories and answers the local account the entry maps to (created on its first login). With
 * no directory switched on it answers nothing, like the LDAP form login.
 */
package com.dravanix.security.kerberos;

import com.dravanix.server.authentication.auth.DRAVANIXAuthenticationProvider;
import com.dravanix.server.manager.ldap.ILdapManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

@Log4j2
@RequiredArgsConstructor
public class KerberosAuthenticationProvider implements DRAVANIXAuthenticationProvider {

    private final ILdapManager ldapManager;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        if (!ldapManager.isLdapEnabled()) {
            log.debug("Kerberos single sign-on needs an LDAP directory; none is switched on");
            return null;
        }
        final User user = ldapManager.findUser(authentication.getName());
        if (!user.isAccountNonLocked()) {
            throw new LockedException("User account is locked.");
        }
        final KerberosAuthenticationToken result = new KerberosAuthenticationToken(new UserDetailsWrapper(user), user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return KerberosAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
