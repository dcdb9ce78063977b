/*
 * Runs on the token endpoint for refresh-token grants. It looks up the stored authorization for
 * the presented refresh token and asks GrantAccountCheck for a reason to refuse. When a reason
 * comes back, the authorization is removed and an invalid_grant error ends the request. Otherwise
 * it returns null, so the provider manager moves on to the next provider that supports the grant
 * and issues the new tokens.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.authentication.UserPrincipal;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Perform account checks on refresh grants. It is an {@link AuthenticationProvider} contained in the
 * {@code .../oauth2/**} filter chain.
 */
@Log4j2
@Component
@AllArgsConstructor
public class RefreshGrantAccountCheck implements AuthenticationProvider {

    private final OAuth2AuthorizationService authorizationService;

    private final GrantAccountCheck grantAccountCheck;

    @Override
    public Authentication authenticate(Authentication authentication) {
        // The cast holds because supports admits only OAuth2RefreshTokenAuthenticationToken and
        // its subclasses; an unknown refresh token yields null here and is passed on untouched.
        OAuth2Authorization authorization = authorizationService.findByToken(
                ((OAuth2RefreshTokenAuthenticationToken) authentication).getRefreshToken(), OAuth2TokenType.REFRESH_TOKEN);
        if (authorization != null) {
            grantAccountCheck.reasonToRefuse(authorization, authorization.getRefreshToken().getToken())
                    .ifPresent(reason -> {
                        // Removing the authorization before throwing invalidates the refresh
                        // token, so a repeated attempt finds nothing stored.
                        authorizationService.remove(authorization);
                        // The logged user UUID is null when no principal can be read from the
                        // authorization.
                        log.info("Refused the refresh grant of user [{}] after {}", GrantAccountCheck.principalOf(authorization).map(UserPrincipal::getUserUuid).orElse(null), reason);
                        throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_GRANT);
                    });
        }
        return null;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return OAuth2RefreshTokenAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
