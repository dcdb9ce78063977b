/*
 * After a successful authentication, records a USER_LOGGED_IN audit entry, but only when audit
 * recording is enabled. For a UserPrincipal the entry carries the login e-mail and the sorted role
 * names; any other principal type produces an entry with empty details.
 */
package com.dravanix.server.authentication.success.handler;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.audit.AuthenticationAuditColumn;
import com.dravanix.server.authentication.audit.AuthenticationAuditEventType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NullMarked;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
@NullMarked
@AllArgsConstructor
public class LoginAuditSuccessHandler implements AuthenticationSuccessHandler {

    private final Audit audit;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // When recording is disabled, nothing is built or recorded.
        if (!audit.isRecordingEnabled()) {
            return;
        }

        var detailsBuilder = AuditDetails.builder();
        // Principals of other types skip this block, so the event is still recorded, just without
        // details.
        if (authentication.getPrincipal() instanceof UserPrincipal userPrincipal) {
            detailsBuilder.with(AuthenticationAuditColumn.LOGIN_EMAIL, userPrincipal.getEmail());
            detailsBuilder.with(AuthenticationAuditColumn.GRANTED_ROLES, grantedRoles(userPrincipal));
        }

        audit.record(AuthenticationAuditEventType.USER_LOGGED_IN, detailsBuilder.build());
    }

    private static List<String> grantedRoles(UserPrincipal userPrincipal) {
        // The authority names are sorted, so the same set of roles always gives the same list
        // regardless of the principal's iteration order.
        return userPrincipal.getAuthorities().stream()
                .map(SimpleGrantedAuthority::getAuthority)
                .sorted()
                .toList();
    }

}
