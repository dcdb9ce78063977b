/*
 * Takes the current user's authorities from the authentication in Spring Security's context of
 * the calling thread.
 */
package com.dravanix.config.authority;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class SecurityContextAuthorityProvider implements IAuthorityProvider {

    @Override
    public Set<String> findAuthorities() {
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        // Without an authentication, or with one not marked as authenticated, the user has no
        // authorities, so callers get an empty set and never null.
        if (authentication == null || !authentication.isAuthenticated()) {
            return Set.of();
        }
        // Each GrantedAuthority is reduced to its text, e.g. ROLE_ROOT; equal texts collapse into
        // one entry and callers cannot change the set.
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toUnmodifiableSet());
    }
}
