package com.dravanix;

import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Puts a user into the security context as a login leaves them there: the slim principal with the
 * given authorities.
 */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static void as(User user, List<String> authorities) {
        UserPrincipal principal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(), authorities, true,
                user.getSessionRevision());
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
    }
}
