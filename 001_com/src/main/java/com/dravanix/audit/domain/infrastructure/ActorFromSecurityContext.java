/*
 * Builds the AuditActor recorded for an audited action from the Spring Security authentication and
 * the current servlet request, checking the cases in a fixed order. A user principal with
 * diagnostic details is taken first. Inside a web request, the next cases are an impersonated
 * user, then a bearer-token user, and finally an unauthenticated caller, each with the request's
 * address and sanitized user agent. With no request, a bearer-token user is still used if present;
 * otherwise the actor is a System actor named after the current audited process.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.AuditedProcess;
import com.dravanix.audit.RetrieveActor;
import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.server.authentication.RetrieveUserFromAuthentication;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.details.DiagnosticWebAuthenticationDetails;
import com.dravanix.server.oauth2.infrastructure.Oauth2UserAuthenticationToken;
import com.dravanix.server.security.ImpersonationAuditContext;
import com.dravanix.util.HeaderUtil;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@RequiredArgsConstructor
public class ActorFromSecurityContext implements RetrieveActor {

    /**
     * Placeholder impersonator id that counts as not found, so it is recorded as null instead of
     * as an id.
     */
    private static final String UNRESOLVED_IMPERSONATOR = "unknown";

    private final ResolveRequestClient resolveRequestClient;
    private final RetrieveUserFromAuthentication retrieveUserFromAuthentication;

    public AuditActor retrieve() {
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        // Resolved once at the start so that every User and Unauthenticated actor returned below
        // carries the same client.
        var client = resolveRequestClient.resolve().name();

        // Address and user agent come from the details stored at authentication time, not from the
        // live request, so this branch also works without a servlet request.
        if (authentication != null && authentication.getPrincipal() instanceof UserPrincipal userPrincipal && authentication.getDetails() instanceof DiagnosticWebAuthenticationDetails detailsResolved) {
            return new AuditActor.User(userPrincipal.getUserUuid(), userPrincipal.getEmail(), detailsResolved.getRemoteAddress(), detailsResolved.getSanitizedUserAgent(), client);
        }

        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes servletRequestAttributes) {
            var request = servletRequestAttributes.getRequest();
            var remoteAddress = request.getRemoteAddr();
            var userAgent = HeaderUtil.sanitizeUserAgent(request.getHeader(HttpHeaders.USER_AGENT));

            // Impersonation case: the impersonated principal is recorded as the user, and the
            // impersonator's id is attached separately.
            if (authentication != null && authentication.getPrincipal() instanceof UserPrincipal victim
                    && ImpersonationAuditContext.impersonationDetails(authentication) != null) {
                // An absent actor id and one equal to UNRESOLVED_IMPERSONATOR both end up as null.
                var impersonator = ImpersonationAuditContext.actorUuid(authentication)
                        .filter(u -> !UNRESOLVED_IMPERSONATOR.equals(u))
                        .orElse(null);
                return new AuditActor.User(victim.getUserUuid(), victim.getEmail(), remoteAddress, userAgent, client, impersonator);
            }

            // Bearer-token authentication: resolve the user from the token, otherwise the actor is unauthenticated.
            return bearerTokenUser(authentication, remoteAddress, userAgent, client)
                    .orElseGet(() -> new AuditActor.Unauthenticated(remoteAddress, userAgent, client));
        }

        // No servlet request: attribute to the bearer-token user if the security context still carries one,
        // otherwise to the current system process.
        var systemActor = bearerTokenUser(authentication, addressOfAuthentication(authentication),
                HeaderUtil.sanitizeUserAgent(null), client);
        // AuditedProcess.current() may be null, and the actor is then named UNSPECIFIED.
        return systemActor.orElseGet(() -> new AuditActor.System(Objects.requireNonNullElse(AuditedProcess.current(), "UNSPECIFIED")));
    }

    /**
     * Only an Oauth2UserAuthenticationToken counts as a bearer token; any other type or null
     * returns empty without a lookup. An empty lookup also returns empty, which leaves the caller
     * to pick its own fallback actor.
     */
    private Optional<AuditActor> bearerTokenUser(@Nullable Authentication auth, @Nullable String ip, String userAgent, String client) {
        if (!(auth instanceof Oauth2UserAuthenticationToken)) {
            return Optional.empty();
        }

        return retrieveUserFromAuthentication.retrieve(auth)
                .map(u -> (AuditActor) new AuditActor.User(u.getUuid(), u.getEmail(), ip, userAgent, client));
    }

    /**
     * Gives the address captured at authentication time, which is the only one available when
     * there is no live request.
     */
    private static @Nullable String addressOfAuthentication(@Nullable Authentication auth) {
        return auth != null && auth.getDetails() instanceof WebAuthenticationDetails details
                ? details.getRemoteAddress()
                : null;
    }
}
