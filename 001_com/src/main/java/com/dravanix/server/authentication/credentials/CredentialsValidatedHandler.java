package com.dravanix.server.authentication.credentials;

import org.springframework.security.core.Authentication;

/**
 * Notifies interested parties that the username/password candidate was valid.
 */
@FunctionalInterface
public interface CredentialsValidatedHandler {

    /**
     * @param authentication the authentication carrying the authenticated user
     */
    void onCredentialsValidated(Authentication authentication);
}
