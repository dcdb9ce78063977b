/*
 * Static access to the user behind an Authentication and to the authentication a session keeps.
 * A user entity as principal is returned as it is; a UserPrincipal (or another IUser) is loaded
 * by its uuid, and any other principal by the authentication's name as username, which resolves
 * the anonymous token to the stored anonymous user. Spring creates the one instance, which hands
 * the user repository to the static methods.
 */
package com.dravanix.server.security;

import com.dravanix.model.IUser;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.servlet.http.HttpSession;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationHelper {

    private static final AtomicReference<IUserRepository> USER_REPOSITORY = new AtomicReference<>();

    AuthenticationHelper(IUserRepository userRepository) {
        USER_REPOSITORY.set(userRepository);
    }

    /**
     * The user of the current security context, or null when nobody is authenticated.
     */
    public static IUser getLoggedInUser() {
        return getUserFromAuthentication(SecurityContextHolder.getContext().getAuthentication());
    }

    /**
     * The user behind the authentication; null for no authentication, an unauthenticated one, or
     * a principal that names no stored user.
     */
    public static User getUserFromAuthentication(Authentication authentication) {
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserDetailsWrapper wrapper) {
            principal = wrapper.getUserDetails();
        }
        return switch (principal) {
            case User user -> user;
            case UserPrincipal userPrincipal -> (User) userRepository().findByUuid(userPrincipal.getUserUuid());
            case IUser user -> (User) userRepository().findByUuid(user.getUuid());
            case null -> null;
            default -> StringUtils.isEmpty(authentication.getName())
                    ? null
                    : (User) userRepository().findByUsername(authentication.getName());
        };
    }

    /**
     * Makes the authentication the current one of this thread and, when a session is given,
     * stores the new security context in it, so the following requests of the session see it.
     */
    public static void setAuthentication(Authentication authentication, HttpSession session) {
        final SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        if (session != null) {
            session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
        }
    }

    private static IUserRepository userRepository() {
        final IUserRepository userRepository = USER_REPOSITORY.get();
        if (userRepository == null) {
            throw new IllegalStateException("AuthenticationHelper is used before Spring created it");
        }
        return userRepository;
    }
}
