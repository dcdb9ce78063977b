/*
 * A check that ChainedAuthenticationManager runs before any authentication provider is asked.
 * Returning normally lets the login go on; throwing ends it.
 */
package com.dravanix.server.authentication.pre;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public interface PreAuthenticationChecker {

    /**
     * Checks the submitted, not yet authenticated token.
     *
     * @throws AuthenticationException when the login must not reach the providers
     */
    void checkAuthentication(Authentication authentication) throws AuthenticationException;
}
