/*
 * Reads the uuid of the authenticated user from a request itself, for example from a bearer
 * token, where no session carries the login. Every bean of this type is asked by the
 * authentication retriever when the session yields no user.
 */
package com.dravanix.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public interface IUserUuidExtractor {

    /**
     * The user's uuid, or empty when this request carries nothing this extractor understands.
     */
    Optional<String> extractUserUuidFromRequest(HttpServletRequest request);
}
