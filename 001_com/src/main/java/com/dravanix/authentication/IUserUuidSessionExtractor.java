/*
 * Reads the uuid of the authenticated user from a session. The authentication retriever asks every
 * bean of this type in ascending order() and takes the first uuid one of them yields.
 */
package com.dravanix.authentication;

import java.util.Optional;

import org.springframework.session.Session;

public interface IUserUuidSessionExtractor {

    /**
     * The user's uuid, or empty when this session holds nothing this extractor understands.
     */
    Optional<String> extractUserUuidFromSession(Session session);

    /**
     * Position among the session extractors; lower values are asked first.
     */
    int order();
}
