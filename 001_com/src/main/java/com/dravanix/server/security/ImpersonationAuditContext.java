/*
 * Reads the impersonation an authentication carries, for the audit: an impersonated login keeps
 * a details map marked "impersonated" that names the acting administrator under "actor" (the keys
 * the impersonation service writes).
 */
package com.dravanix.server.security;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.security.core.Authentication;

public final class ImpersonationAuditContext {

    private static final String DETAIL_IMPERSONATED = "impersonated";
    private static final String DETAIL_ACTOR = "actor";

    private ImpersonationAuditContext() {
    }

    /**
     * The impersonation details of the authentication, or null when it is not an impersonation.
     */
    public static @Nullable Map<?, ?> impersonationDetails(@Nullable Authentication authentication) {
        return authentication != null && authentication.getDetails() instanceof Map<?, ?> details
                && Boolean.TRUE.equals(details.get(DETAIL_IMPERSONATED))
                ? details
                : null;
    }

    /**
     * The id of the administrator acting in the impersonation as recorded in its details; empty
     * when the authentication is no impersonation or names no actor.
     */
    public static Optional<String> actorUuid(@Nullable Authentication authentication) {
        return Optional.ofNullable(impersonationDetails(authentication))
                .map(details -> details.get(DETAIL_ACTOR))
                .filter(String.class::isInstance)
                .map(String.class::cast);
    }
}
