/*
 * Invalidates sessions whose stored login no longer matches the revision the user repository holds
 * for its uuid, before the rest of the filter chain runs. On each request it reads the Spring
 * Security context from the session. If the principal's revision, or for impersonated logins the
 * actor's revision, is missing or differs from the stored one, the session is invalidated.
 * Sessions without a security context, and absent or anonymous authentication, are never revoked.
 */
package com.dravanix.server.authentication.filter;

import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
public class SessionRevocationFilter extends OncePerRequestFilter {

    public static final String ACTOR_SESSION_UUID = "dravanix.actor.session.uuid";

    public static final String ACTOR_SESSION_REVISION = "dravanix.actor.session.revision";

    private final IUserRepository userRepository;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The loop fetches the session again after each invalidate and stops when none remains or
        // the current one is not revoked. getSession(false) never creates a session here.
        for (HttpSession session = request.getSession(false); session != null && isRevoked(session); session = request.getSession(false)) {
            session.invalidate();
        }
        chain.doFilter(request, response);
    }

    private boolean isRevoked(HttpSession session) {
        return session.getAttribute("SPRING_SECURITY_CONTEXT") instanceof SecurityContext context &&
                !isCurrent(context.getAuthentication());
    }

    private boolean isCurrent(Authentication authentication) {
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return true;
        }
        // A principal of another type, or a revision that is missing or differs from the
        // repository's, counts as revoked.
        if (!(authentication.getPrincipal() instanceof UserPrincipal principal) ||
                !matches(principal.getUserUuid(), principal.getSessionRevision())) {
            return false;
        }
        // When details are not a Map, or mark neither impersonation nor an actor session, only the
        // principal check applies.
        if (!(authentication.getDetails() instanceof Map details) ||
                (!Boolean.TRUE.equals(details.get("impersonated")) &&
                        !details.containsKey(ACTOR_SESSION_UUID))) {
            return true;
        }
        // Once impersonation is flagged or an actor uuid is present, both actor values must be
        // strings and must match, or the session is revoked. For example, impersonated=true with
        // no actor keys fails.
        return details.get(ACTOR_SESSION_UUID) instanceof String actorSessionUuid &&
                details.get(ACTOR_SESSION_REVISION) instanceof String actorSessionRevision &&
                matches(actorSessionUuid, actorSessionRevision);
    }

    private boolean matches(String sessionUuid, String authenticatedRevision) {
        // A null uuid or revision fails without a repository lookup, and an absent stored revision
        // also fails.
        return sessionUuid != null && authenticatedRevision != null &&
                userRepository.findSessionRevisionByUuid(sessionUuid)
                        .filter(authenticatedRevision::equals)
                        .isPresent();
    }
}
