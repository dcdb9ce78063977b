/*
 * Finds the stored user behind an authentication, for callers that take the authentication as
 * given rather than from the security context: a user entity as principal (also inside a
 * UserDetailsWrapper, as bearer tokens carry it) is taken as it is, a UserPrincipal is loaded by
 * its uuid, and any other principal by the authentication's name as username.
 */
package com.dravanix.server.authentication;

import com.dravanix.server.model.User;
import com.dravanix.server.security.AuthenticationHelper;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class RetrieveUserFromAuthentication {

    /**
     * Empty for no authentication, an unauthenticated one, or a principal that names no stored
     * user.
     */
    public Optional<User> retrieve(Authentication authentication) {
        return Optional.ofNullable(AuthenticationHelper.getUserFromAuthentication(authentication));
    }
}
