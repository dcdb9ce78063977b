/*
 * Session extractor for logins kept by Spring Security: reads the security context that the
 * session stores under Spring's context key and takes the uuid of its authenticated principal. A
 * session without a context, or with an anonymous or unauthenticated one, yields empty, so the
 * authentication retriever falls back to the anonymous user.
 */
package com.dravanix.server.authentication;

import com.dravanix.authentication.IUserUuidSessionExtractor;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SecurityContextUserUuidSessionExtractor implements IUserUuidSessionExtractor {

    /**
     * Asked first: the login the session carries decides before any other source.
     */
    private static final int ORDER = 0;

    private final IAuthenticationRetriever authenticationRetriever;

    @Override
    public Optional<String> extractUserUuidFromSession(Session session) {
        if (!(session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)
                instanceof SecurityContext context) || context.getAuthentication() == null) {
            return Optional.empty();
        }
        return authenticationRetriever.retrieveAuthenticatedUserUuid(context.getAuthentication());
    }

    @Override
    public int order() {
        return ORDER;
    }
}
