/*
 * Answers a granted authorization request of the authorization endpoint: it names the client (its
 * registered name, looked up by client id) and the user in the log, then redirects the browser to
 * the client's redirect URI with the authorization code and, when the request had one, the state.
 * As a bean it also sits among the handlers every login runs through (ChainedAuthenticationHandler);
 * there, a login that is no authorization request is none of its business.
 */
package com.dravanix.server.oauth2.infrastructure;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Log4j2
@RequiredArgsConstructor
public class CustomAuthorizationSuccessHandler implements AuthenticationSuccessHandler {

    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    private final RegisteredClientRepository registeredClientRepository;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        if (!(authentication instanceof OAuth2AuthorizationCodeRequestAuthenticationToken authorization)) {
            return;
        }
        String clientName = Optional.ofNullable(registeredClientRepository.findByClientId(authorization.getClientId()))
                .map(RegisteredClient::getClientName)
                .orElse(authorization.getClientId());
        log.info("Issued an authorization code to client [{}] for user [{}]", clientName,
                ((Authentication) authorization.getPrincipal()).getName());

        UriComponentsBuilder redirectUri = UriComponentsBuilder.fromUriString(authorization.getRedirectUri())
                .queryParam(OAuth2ParameterNames.CODE, authorization.getAuthorizationCode().getTokenValue());
        if (StringUtils.hasText(authorization.getState())) {
            // Encoded here because the URI is built as already encoded.
            redirectUri.queryParam(OAuth2ParameterNames.STATE,
                    UriUtils.encode(authorization.getState(), StandardCharsets.UTF_8));
        }
        redirectStrategy.sendRedirect(request, response, redirectUri.build(true).toUriString());
    }
}
