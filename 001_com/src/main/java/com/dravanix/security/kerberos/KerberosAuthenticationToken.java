/*
 * The token of a Windows/Kerberos single sign-on. The SSO filter submits it unauthenticated with
 * the account name the Negotiate handshake established; the Kerberos provider answers it
 * authenticated with the local user as principal. No credentials are kept: the ticket was
 * already checked during the handshake.
 */
package com.dravanix.security.kerberos;

import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class KerberosAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;

    /**
     * An unauthenticated token for the account name taken from the handshake.
     */
    public KerberosAuthenticationToken(final Object principal) {
        super(List.of());
        this.principal = principal;
        setAuthenticated(false);
    }

    /**
     * An authenticated token for the resolved user and its authorities.
     */
    public KerberosAuthenticationToken(final Object principal, final Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        super.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public void setAuthenticated(final boolean authenticated) {
        if (authenticated) {
            throw new IllegalArgumentException("Use the constructor that takes the authorities to mark the token authenticated");
        }
        super.setAuthenticated(false);
    }
}
