/*
 * The authentication of a request that carries an OAuth2 bearer token of a local user: the
 * principal is the user (wrapped as UserDetails), the credentials are the validated JWT
 * authentication, and the authorities are those the token grants and the user holds.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.model.UserDetailsWrapper;

import java.io.Serial;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class Oauth2UserAuthenticationToken extends AbstractAuthenticationToken {

    @Serial
    private static final long serialVersionUID = -4513407210375563920L;

    private final UserDetailsWrapper principal;

    private final JwtAuthenticationToken credentials;

    private Oauth2UserAuthenticationToken(UserDetailsWrapper principal, JwtAuthenticationToken credentials,
                                          Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        setAuthenticated(true);
    }

    public static Oauth2UserAuthenticationToken authenticated(UserDetailsWrapper principal, JwtAuthenticationToken credentials,
                                                              Collection<? extends GrantedAuthority> authorities) {
        return new Oauth2UserAuthenticationToken(principal, credentials, authorities);
    }

    /**
     * The JWT authentication the bearer token was validated as; its token holds the claims, such
     * as the audience.
     */
    @Override
    public JwtAuthenticationToken getCredentials() {
        return credentials;
    }

    @Override
    public UserDetailsWrapper getPrincipal() {
        return principal;
    }
}
