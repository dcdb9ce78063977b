/*
 * A check that ChainedAuthenticationManager runs on the provider's result after the credentials
 * were accepted. A PostAuthenticationCheckException is collected so the remaining checkers still
 * run; a LoginAbortingAuthenticationException ends the login at once.
 */
package com.dravanix.server.authentication.post;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public interface PostAuthenticationChecker {

    /**
     * Checks the authenticated token returned by the provider chain.
     *
     * @throws AuthenticationException when the login must not complete
     */
    void checkAuthentication(Authentication authentication) throws AuthenticationException;

    /**
     * Whether the check needs a person at the client (a code, a disclaimer, a phone number).
     * Interactive checkers are skipped for system-managed users and bearer-token logins.
     */
    default boolean isInteractive() {
        return false;
    }
}
