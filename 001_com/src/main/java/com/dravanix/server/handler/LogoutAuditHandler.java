/*
 * Records a logout audit event whenever Spring Security runs its logout handlers for a request
 * that carries an authentication. A logout without an authentication leaves no audit record.
 */
package com.dravanix.server.handler;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.server.authentication.audit.AuthenticationAuditEventType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.stereotype.Component;

/**
 * {@link org.springframework.security.web.authentication.logout.LogoutHandler} for recording logouts of authenticated users.
 */
@Component
@NullMarked
@AllArgsConstructor
public class LogoutAuditHandler implements LogoutHandler {

    private final Audit audit;

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, @Nullable Authentication authentication) {
        // Spring Security may pass null here. The event is recorded only when an authentication is
        // present, and it carries no extra details.
        if (authentication != null) {
            audit.record(AuthenticationAuditEventType.USER_LOGGED_OUT, AuditDetails.none());
        }
    }

}
