/*
 * Who caused an audit event: a user (with the address, user agent and client of the request, and
 * the impersonating administrator when the user was impersonated), an unauthenticated caller of a
 * request, or a background process of the server named by its process name.
 */
package com.dravanix.audit.domain.model;

import org.jspecify.annotations.Nullable;

public sealed interface AuditActor {

    /**
     * A user; impersonatorUuid names the administrator acting as this user, or is null.
     */
    record User(String userUuid, @Nullable String email, @Nullable String remoteAddress,
                @Nullable String userAgent, String client, @Nullable String impersonatorUuid) implements AuditActor {

        public User(String userUuid, @Nullable String email, @Nullable String remoteAddress,
                    @Nullable String userAgent, String client) {
            this(userUuid, email, remoteAddress, userAgent, client, null);
        }
    }

    record Unauthenticated(@Nullable String remoteAddress, @Nullable String userAgent, String client)
            implements AuditActor {
    }

    record System(String process) implements AuditActor {
    }
}
