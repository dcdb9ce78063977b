/*
 * Tells the authentication retriever which user a request without a session belongs to when it
 * carries an access token of this server: the bearer token is checked by the resource server's
 * decoder (signature, at+jwt type, issuer, audience, lifetime) and its subject is loaded as a local
 * user. A request without a bearer token, a token the decoder refuses or a subject that names no
 * user gives empty.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.authentication.IUserUuidExtractor;
import com.dravanix.server.manager.security.SecurityManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;

@Log4j2
@RequiredArgsConstructor
public class OAuth2TokenUserUuidExtractor implements IUserUuidExtractor {

    private static final int BEARER_PREFIX_LENGTH = "Bearer ".length();

    private final BearerTokenRequestMatcher bearerTokenRequestMatcher = new BearerTokenRequestMatcher();

    private final JwtDecoder accessTokenDecoder;

    private final SecurityManager securityManager;

    @Override
    public Optional<String> extractUserUuidFromRequest(HttpServletRequest request) {
        if (!bearerTokenRequestMatcher.matches(request)) {
            return Optional.empty();
        }
        String token = request.getHeader(HttpHeaders.AUTHORIZATION).substring(BEARER_PREFIX_LENGTH).trim();
        try {
            String subject = accessTokenDecoder.decode(token).getSubject();
            if (subject == null
                    || !(securityManager.loadUserByUsername(subject) instanceof UserDetailsWrapper wrapper)
                    || !(wrapper.getUserDetails() instanceof User user)) {
                return Optional.empty();
            }
            return Optional.of(user.getUuid());
        } catch (JwtException | UsernameNotFoundException e) {
            log.debug("No user for the bearer token of the request: {}", e.getMessage());
            return Optional.empty();
        }
    }
}
