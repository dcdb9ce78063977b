/*
 * Resolves the uuid of the user behind a request, the current request or an Authentication. Each
 * lookup yields empty when no user can be told from its source.
 */
package com.dravanix.server.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.springframework.security.core.Authentication;

public interface IAuthenticationRetriever {

    Optional<String> retrieveAuthenticatedUserUuid(HttpServletRequest request);

    /**
     * As {@link #retrieveAuthenticatedUserUuid(HttpServletRequest)} for the request bound to the
     * calling thread; empty outside request handling.
     */
    Optional<String> retrieveAuthenticatedUserUuid();

    /**
     * The uuid of the authenticated principal; empty for an unauthenticated token.
     */
    Optional<String> retrieveAuthenticatedUserUuid(Authentication authentication);
}
