/*
 * Wraps the standard JwtAuthenticationProvider. The delegate verifies the bearer token, then the
 * token's subject is loaded as a local user, disabled or locked accounts are refused, and the
 * token's authorities are narrowed to roles the user really holds. The result is an
 * Oauth2UserAuthenticationToken carrying the user wrapper, the JWT and the original request
 * details.
 */
package com.dravanix.server.oauth2.infrastructure;

import static lombok.AccessLevel.PRIVATE;

import com.dravanix.server.authentication.auth.DRAVANIXAuthenticationProvider;
import com.dravanix.server.manager.security.FindRoleByName;
import com.dravanix.server.manager.security.SecurityManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Transform a {@link JwtAuthenticationToken} as our {@link Oauth2UserAuthenticationToken}.
 */
@AllArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class TokenTransformingJwtAuthenticationProvider implements DRAVANIXAuthenticationProvider {

    JwtAuthenticationProvider provider;

    SecurityManager securityManager;

    FindRoleByName findRoleByName;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Failures of the delegate happen outside the try block and propagate as thrown; the cast
        // relies on the delegate producing a JwtAuthenticationToken.
        JwtAuthenticationToken token = (JwtAuthenticationToken) provider.authenticate(authentication);
        try {
            // The JWT sub claim is taken as the username to load.
            UserDetailsWrapper wrapper = (UserDetailsWrapper) securityManager.loadUserByUsername(token.getToken().getSubject());
            if (!wrapper.isEnabled()) {
                throw new DisabledException("User account is disabled.");
            }
            if (!wrapper.isAccountNonLocked()) {
                throw new LockedException("User account is locked.");
            }

            Oauth2UserAuthenticationToken newAuth = Oauth2UserAuthenticationToken.authenticated(wrapper, token,
                    transformAuthorities((User) wrapper.getUserDetails(), token));
            newAuth.setDetails(token.getDetails());
            return newAuth;

        } catch (Exception e) {
            throw new InvalidBearerTokenException("Failed to construct authentication from jwt authentication token", e);
        }

    }

    /**
     * Strips the prefix (up to the first '_') of the token's authorities, maps them to DRAVANIX roles
     * and keeps only the roles the user has.
     *
     * @param user the user whose roles are kept
     * @param jwtAuthenticationToken the token carrying the authorities
     * @return only roles existing both in the token and for the DRAVANIX user
     */
    private Collection<? extends GrantedAuthority> transformAuthorities(User user, JwtAuthenticationToken jwtAuthenticationToken) {

        // For example, SCOPE_admin is cut after its first underscore to admin and becomes
        // ROLE_admin, while SCOPE_config.group.x becomes config.group.x and gets no prefix. An
        // authority without an underscore is kept whole, because indexOf returns -1 and
        // substring(0) keeps everything. Names with no matching role, and roles the user lacks,
        // are dropped, and the set removes duplicates.
        return jwtAuthenticationToken.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .map(auth -> auth.substring(auth.indexOf('_') + 1))
                .map(auth -> auth.startsWith("config.group.") ? auth : "ROLE_".concat(auth))
                .map(findRoleByName::findRoleByName).filter(Objects::nonNull) //will filter null roles
                .filter(user.getRoles()::contains)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Supports exactly what the delegate supports, so this provider handles the same
        // bearer-token authentications in its place.
        return provider.supports(authentication);
    }
}
