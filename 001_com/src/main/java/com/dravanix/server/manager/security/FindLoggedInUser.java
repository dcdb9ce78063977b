/*
 * Finds the user behind the current Spring Security authentication. A UserPrincipal, the slim
 * principal kept in sessions, gives the uuid directly; a user entity as principal (before the
 * session is slimmed) gives its own uuid; any other principal is looked up by the
 * authentication's name as username, which resolves the anonymous token to the stored anonymous
 * user. The user is always loaded fresh from the repository. With no authentication, an
 * unauthenticated one, or a name that belongs to no user, there is no logged-in user.
 */
package com.dravanix.server.manager.security;

import com.dravanix.model.IUser;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindLoggedInUser implements ILoggedInUserRetriever {

    private final FindUserByUuid findUserByUuid;

    private final IUserRepository userRepository;

    /**
     * The user of the current security context, or null when there is none.
     */
    public @Nullable IUser findLoggedInUser() {
        return findLoggedInUserUuid()
                .map(findUserByUuid::findUserByUuid)
                .orElse(null);
    }

    /**
     * The uuid of the user of the current security context, without loading the user when the
     * principal already carries it.
     */
    public Optional<String> findLoggedInUserUuid() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return Optional.empty();
        }
        return switch (authentication.getPrincipal()) {
            case UserPrincipal userPrincipal -> Optional.ofNullable(userPrincipal.getUserUuid());
            case IUser user -> Optional.ofNullable(user.getUuid());
            case null -> Optional.empty();
            default -> Optional.ofNullable(authentication.getName())
                    .filter(StringUtils::isNotEmpty)
                    .map(userRepository::findUuidByUsername);
        };
    }

    @Override
    public Optional<IUser> retrieveLoggedInUser() {
        return Optional.ofNullable(findLoggedInUser());
    }

    @Override
    public Optional<String> retrieveLoggedInUserUuid() {
        return findLoggedInUserUuid();
    }
}
